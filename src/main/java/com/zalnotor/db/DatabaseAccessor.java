package com.zalnotor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnotor.bd.DatabaseHelper;
import com.zalnotor.utils.Utils;

import org.json.JSONArray;

/**
 * The dictionary database for the parts that run without the app's screens (receivers, the copy
 * scanner): an instance with its own connection, opened here and closed by the caller.
 */
public class DatabaseAccessor {
	private final DatabaseHelper dbHelper;
	private final SQLiteDatabase db;

	/**
	 * Assembles the database from its asset parts first when the app has not done so yet.
	 */
	public DatabaseAccessor(Context context) {
		// The assembly runs only when the file is missing, so an existing database is opened as it
		// is.
		if (!DatabaseHelper.databaseFileExists(context)) {
			DatabaseHelper.manageDatabase(context);
		}
		dbHelper = new DatabaseHelper(context);
		// One writable connection serves both reads and history writes; the caller must call
		// closeDB.
		db = dbHelper.getWritableDatabase();
	}

	public void closeDB() {
		dbHelper.close();
	}

	/**
	 * A random English word, init-capped.
	 */
	public String getWordOfTheDay() {
		Cursor cursor = db.rawQuery("SELECT word FROM eng ORDER BY RANDOM() LIMIT 1", null);
		// This is null when the eng table has no rows.
		String word = cursor.moveToNext() ? Utils.initCap(cursor.getString(0)) : null;
		cursor.close();
		return word;
	}

	/**
	 * [word, meaning] for an English word, or null when it is not in the dictionary; the lookup
	 * goes into history, kept to maxHistory entries.
	 */
	public JSONArray getDataFromWordForPopup(String word, int maxHistory) {
		Cursor cursor = db.rawQuery("SELECT eng.serial, eng.word, other.word FROM eng JOIN other ON other.serial = eng.serial WHERE eng.word = ?",
				new String[] { word.toUpperCase() });
		JSONArray ret = null;
		// Only the first joined row is used.
		if (cursor.moveToNext()) {
			ret = new JSONArray().put(Utils.initCap(cursor.getString(1))).put(cursor.getString(2));
			addToHistory(cursor.getString(0), maxHistory);
		}
		cursor.close();
		return ret;
	}

	/**
	 * [word, English word, ...] for a Bengali word, or null when no English word has it as its
	 * meaning; each English word found goes into history.
	 */
	public JSONArray getDataFromOtherWordForPopup(String word, int maxHistory) {
		Cursor cursor = db.rawQuery("SELECT eng.serial, eng.word FROM eng JOIN other ON other.serial = eng.serial WHERE other.word = ?",
				new String[] { word });
		JSONArray ret = new JSONArray().put(word);
		while (cursor.moveToNext()) {
			ret.put(Utils.initCap(cursor.getString(1)));
			addToHistory(cursor.getString(0), maxHistory);
		}
		cursor.close();
		// An array holding only the word itself means nothing was found.
		return ret.length() > 1 ? ret : null;
	}

	private void addToHistory(String serial, int maxHistory) {
		ContentValues values = new ContentValues();
		values.put("serial", serial);
		values.put("add_time", System.currentTimeMillis());
		// On a conflict with the table's key, the row is replaced and its add_time set to now.
		db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// In SQLite, LIMIT -1 OFFSET n selects every row after the newest n. With maxHistory 50
		// the 50 newest stay; with 0, all are deleted.
		db.execSQL("DELETE FROM history WHERE serial IN (SELECT serial FROM history ORDER BY add_time DESC LIMIT -1 OFFSET ?)",
				new Object[] { maxHistory });
	}
}
