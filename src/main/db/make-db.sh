#!/usr/bin/env bash
# Builds the sample database from dictionary.sql and cuts it into the twelve asset parts
# (db.db.001 ... db.db.012) that DatabaseHelper.manageDatabase joins into pbd10.db.
set -euo pipefail
cd "$(dirname "$0")"
tmp=$(mktemp -d)
sqlite3 "$tmp/pbd10.db" < dictionary.sql
split -n 12 -d -a 3 --numeric-suffixes=1 "$tmp/pbd10.db" ../assets/db/db.db.
rm -r "$tmp"
