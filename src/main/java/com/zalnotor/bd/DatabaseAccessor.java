/*
 * Wraps one SQLite dictionary database behind static methods that every caller shares through the
 * handles opened by initDB. Most lookups start from an English word in eng, whose serial keys its
 * meaning in other and its rows in study_plan and history. Blob columns in other and oten are
 * passed through EncryptionUtils.decrypt and parsed as JSON to expand entries. Almost every method
 * catches its own exceptions, prints them and returns null, false or an empty list. initDB must
 * run before any query, and manageOtherWords before anything that reads or writes other_words or
 * history.
 */
package com.zalnotor.bd;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.SparseArray;

import com.zalnotor.utils.EncryptionUtils;
import com.zalnotor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DatabaseAccessor {
	
	private static final String OTHER_WORDS_TABLE_NAME = "other_words";
	private static final String HISTORY_TABLE_NAME = "history";
	
	/**
	 * Shared by every method and set only by initDB; until then, or after closeDB, they are null,
	 * so calls fail inside their own try blocks and return their defaults.
	 */
	public static DatabaseHelper myDbHelper = null;
	public static SQLiteDatabase rdb = null;
	public static SQLiteDatabase wdb = null;
	
	/**
	 * Synchronized with closeDB, so the three handles are assigned or cleared together. A second
	 * call while open does nothing.
	 */
	public static final synchronized void initDB(Context context) throws Exception{
		if ( myDbHelper == null ) {
			// Kept only once it is open, so a failed open leaves the next initDB to try again.
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			dbHelper.openDataBase();
			rdb = dbHelper.getReadableDatabase();
			wdb = dbHelper.getWritableDatabase();
			myDbHelper = dbHelper;
		}
	}
	
	/**
	 * Closes the helper and then both handles, and nulls all three so a later initDB opens them
	 * again.
	 */
	public static final  synchronized void closeDB() {
		if ( myDbHelper != null ) {
			myDbHelper.close();
			rdb.close();
			wdb.close();
			myDbHelper = null;
			rdb = null;
			wdb = null;
		} 
	}
	
	/**
	 * Reads the table count from sqlite_master. Any error, including a null rdb, is printed and
	 * gives false.
	 */
	public static final boolean doesExistsTable(String tableName) {
		boolean ret = false;
		try{
			String qry = "SELECT COUNT(*) FROM sqlite_master WHERE (type='table') AND (name='"+tableName+"')ORDER BY name;";
			Cursor cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext();) {
				if ( Integer.parseInt(cursor.getString(0)) > 0 ) {
					ret = true;
				}
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret ) ;
	}
	
	/**
	 * The new table has an integer primary key id and a text column word. Existing tables are left
	 * as they are.
	 */
	public static final void createTabeIfDoesNotExists(String tableName) {
		try{
			wdb.execSQL("create table if not exists "+tableName+"(id INTEGER PRIMARY KEY, word TEXT)");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds other_words once, filled from the distinct union of oten.ot and other.word, with word
	 * as primary key so each text appears once. The history table is created empty if absent. Both
	 * steps are skipped when their table already exists.
	 */
	public static final void manageOtherWords() {
		try{
			if( !doesExistsTable(OTHER_WORDS_TABLE_NAME)) {
				wdb.execSQL("create table if not exists "+OTHER_WORDS_TABLE_NAME+"(word TEXT PRIMARY KEY)");
				wdb.execSQL("INSERT INTO "+OTHER_WORDS_TABLE_NAME+" ( word ) SELECT DISTINCT w FROM ( SELECT ot AS w FROM oten UNION SELECT word AS w FROM other )");
			}
			
			if ( !doesExistsTable(HISTORY_TABLE_NAME)) {
				wdb.execSQL("create table if not exists "+HISTORY_TABLE_NAME+"(serial INTEGER PRIMARY KEY , add_time INTEGER NOT NULL)");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns {serial, init-capped English word, meaning from other}, or null if the upper-cased
	 * word is not in eng. The third slot stays null when other has no row for that serial. For
	 * example, "apple" is looked up as 'APPLE'.
	 */
	public static final String[] findWord(String word ) {
		String[] ret = null;
		try{
			String[] selections = null;
			String qry = String.format("SELECT serial,word FROM eng WHERE word = '%s' ",(word.toUpperCase().replace("'", "''")));
			Cursor cursor = rdb.rawQuery(qry,selections);
			if ( cursor.moveToNext() ) {
				ret = new String[3];
				ret[0] = cursor.getString(0);
				ret[1] = Utils.initCap(cursor.getString(1));
				
			}
			cursor.close();
			
			if ( ret != null ) {
				// The serial read from the first row is inserted as a bare number.
				qry = String.format("SELECT word FROM other WHERE serial = %s ", ret[0]);
				cursor = rdb.rawQuery(qry,selections);
				if ( cursor.moveToNext() ) {
					ret[2] = (cursor.getString(0));
				}
				cursor.close();
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret) ;
	}

	/**
	 * The id returned for the new eng row becomes the serial of the other row, linking the word to
	 * its meaning.
	 */
	public static void addWord( String word, String meaning ) {
		try{
			ContentValues values = new ContentValues();
			values.put("word", word.toUpperCase());
			long id = wdb.insertOrThrow("eng", null, values);
			
			ContentValues values1 = new ContentValues();
			values1.put("serial", id);
			values1.put("word", meaning);
			wdb.insertOrThrow("other", null, values1);
			
			ContentValues values2 = new ContentValues();
			values2.put("word", meaning);
			// If the meaning is already in other_words, the primary key makes this insert throw.
			// The exception is printed, and the eng and other rows written above stay, since no
			// transaction wraps the three inserts.
			wdb.insertOrThrow(OTHER_WORDS_TABLE_NAME, null, values2);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the meaning for a serial in other and adds it to other_words. As in addWord, an
	 * existing other_words entry makes the second step throw after the update has already been
	 * applied.
	 */
	public static void updateWordMeaning( String serial, String meaning ) {
		try{
			ContentValues values = new ContentValues();
			values.put("word", meaning);
			wdb.update("other", values, " serial = "+serial+" ", null);
			
			
			ContentValues values1 = new ContentValues();
			values1.put("word", meaning);
			wdb.insertOrThrow(OTHER_WORDS_TABLE_NAME, null, values1);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prefix search on eng, sorted, and capped at count rows. Each row is {serial, init-capped
	 * word}. For example, "ap" with count 20 becomes LIKE 'AP%' LIMIT 20. A % or _ in the input
	 * acts as a LIKE wildcard.
	 */
	public static final List<String[]> searchEnglishWords(String startWdth, int count ) {
		List<String[] > ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String wordToSearch = startWdth.toUpperCase().replace("'", "''");
			String qry = String.format("SELECT serial,word FROM eng WHERE word like '%s' ORDER BY word ASC LIMIT %d ",(wordToSearch+"%"),count);
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				String[] row = new String[2];
				row[0] = cursor.getString(0);
				row[1] = Utils.initCap(cursor.getString(1));
				ret.add(row);
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret);
		
	}

	/**
	 * Prefix search on other_words with the text kept as given, not upper-cased.
	 */
	public static final List<String> searchOtherWords(String startWdth, int count ) {
		List<String > ret = new ArrayList<String>();
		try{
			String[] selections = null;
			String wordToSearch = startWdth.replace("'", "''");
			String qry = String.format("SELECT word FROM "+OTHER_WORDS_TABLE_NAME+" WHERE ( word like '%s' )  ORDER BY word ASC LIMIT %d ",
					(wordToSearch+"%"),count);
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				ret.add(cursor.getString(0));
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret);
		
	}
	
	/**
	 * Like the one-argument form, but a word matches if it starts with either startWdth or
	 * formatted. The count cap applies to the combined, sorted result.
	 */
	public static final List<String> searchOtherWords(String startWdth, String formatted, int count ) {
		List<String > ret = new ArrayList<String>();
		try{
			String[] selections = null;
			String wordToSearch = startWdth.replace("'", "''");
			String formatToSearch = formatted.replace("'", "''");
			String qry = String.format("SELECT word FROM "+OTHER_WORDS_TABLE_NAME+" WHERE ( word like '%s' ) OR ( word like '%s' )  ORDER BY word ASC LIMIT %d ",
					(wordToSearch+"%"),(formatToSearch+"%"),count);
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				ret.add(cursor.getString(0));
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret);
		
	}

	/**
	 * Collects English words for an exact other-language word from two sources. First come eng
	 * words whose serial has that text in other. Then come the words listed in the decrypted en
	 * blob of each matching oten row. The contains check drops repeats and keeps first-seen order.
	 */
	public static final List<String> searchEnglishFromOtherWords(String otherWord ) {
		List<String > ret = new ArrayList<String>();
		try{
			String[] selections = null;
			String wordToSearch = otherWord.replace("'", "''");
			String qry = String.format("SELECT word FROM eng WHERE serial IN ( SELECT serial FROM other WHERE word = '%s')",(wordToSearch));
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				String enWord = (cursor.getString(0));
				if ( !ret.contains(enWord)) {
					ret.add(enWord);
				}
			}
			cursor.close();
			
			qry = String.format("SELECT en FROM oten WHERE ot = '%s'",(wordToSearch));
			cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				if ( !cursor.isNull(0)) {
					byte[] data = cursor.getBlob(0);
					// en blobs of four bytes or fewer are skipped without decrypting.
					if ( data.length > 4 ) {
						JSONArray allIds = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
						for(int i=0; i< allIds.length(); i++) {
							String enWord = allIds.getString(i);
							if ( !ret.contains(enWord)) {
								ret.add(enWord);
							}
						}
					}
				}
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret);
		
	}
	
	/**
	 * Returns {id, meaning, expanded JSON}, or null when other has no row for id. The third slot
	 * stays null if the ed blob is null or ten bytes or shorter.
	 */
	public static final String[] getDataFromId(String id) {
		String[] ret = null;
		try{
			String[] selections = null;
			String qry = String.format("SELECT word,ed FROM other WHERE serial = %s ",id);
			Cursor cursor = rdb.rawQuery(qry,selections);
			JSONArray allIds = null;
			String otherIds = null;
			if ( cursor.moveToNext() ) {
				ret = new String[3];
				ret[0] = id;
				ret[1] = (cursor.getString(0));
				if ( !cursor.isNull(1)) {
					byte[] data = cursor.getBlob(1);
					if ( data.length > 10 ) {
						allIds = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
						otherIds = getOtherIds(allIds);
					}
				}
			}
			cursor.close();
			
			if ( otherIds != null ) {
				SparseArray<JSONArray> map = getOtherWords(otherIds);
				JSONArray retArray = new JSONArray();
				int len = allIds.length();
				for(int i=0; i<len; i++) {
					JSONArray innerArray = allIds.getJSONArray(i);
					JSONArray innerRetArray = new JSONArray();
					innerRetArray.put(innerArray.getInt(0));
					int len2 = innerArray.length();
					for(int j=1;j<len2; j++ ) {
						JSONArray val = map.get(innerArray.getInt(j)) ;
						if ( val != null ) {
							innerRetArray.put(val);
						}
					}
					retArray.put(innerRetArray);
				}
				ret[2] = retArray.toString();
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}
	
/**
 * Same expansion as getDataFromId, but it starts from an English word. The serial is found through
 * a subquery on eng, so ret[0] is read from other.
 */
public static final String[] getDataFromWord(String word) {
		
		String[] ret = null;
		try{
			String[] selections = null;
			String qry = String.format("SELECT serial,word,ed FROM other WHERE serial = " +
					"(SELECT serial FROM eng WHERE word = '%s')",word.replace("'", "''").toUpperCase());
			Cursor cursor = rdb.rawQuery(qry,selections);
			JSONArray allIds = null;
			String otherIds = null;
			if ( cursor.moveToNext() ) {
				ret = new String[3];
				ret[0] = (cursor.getString(0));
				ret[1] = (cursor.getString(1));
				if ( !cursor.isNull(2)) {
					byte[] data = cursor.getBlob(2);
					if ( data.length > 10 ) {
						allIds = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
						otherIds = getOtherIds(allIds);
					}
				}
			}
			cursor.close();
			
			if ( otherIds != null ) {
				SparseArray<JSONArray> map = getOtherWords(otherIds);
				JSONArray retArray = new JSONArray();
				int len = allIds.length();
				for(int i=0; i<len; i++) {
					JSONArray innerArray = allIds.getJSONArray(i);
					JSONArray innerRetArray = new JSONArray();
					innerRetArray.put(innerArray.getInt(0));
					int len2 = innerArray.length();
					for(int j=1;j<len2; j++ ) {
						JSONArray val = map.get(innerArray.getInt(j)) ;
						if ( val != null ) {
							innerRetArray.put(val);
						}
					}
					retArray.put(innerRetArray);
				}
				ret[2] = retArray.toString();
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}

	/**
	 * Exact match on the upper-cased word in eng.
	 */
	public static final boolean isEnglishWord(String word) {
		boolean ret = false;
		try{
			String[] selections = null;
			String qry = String.format("SELECT word FROM eng WHERE  word = '%s'",word.replace("'", "''").toUpperCase());
			Cursor cursor = rdb.rawQuery(qry,selections);
			if ( cursor.moveToNext() ) {
				ret = true;
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}
	
	/**
	 * The word is upper-cased before the exact comparison with other_words.
	 */
	public static final boolean isOtherWord(String word) {
		boolean ret = false;
		try{
			String[] selections = null;
			String qry = String.format("SELECT word FROM "+OTHER_WORDS_TABLE_NAME+" WHERE word = '%s'",word.replace("'", "''").toUpperCase());
			Cursor cursor = rdb.rawQuery(qry,selections);
			if ( cursor.moveToNext() ) {
				ret = true;
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}

	
	/**
	 * Joins every element after index 0 of each inner array into one comma list. For example,
	 * [[3,17,42],[5,8]] gives "17,42,8". It returns null if there are no such elements, which
	 * makes the callers skip expansion.
	 */
	private static final String getOtherIds(JSONArray allIds) {
		String ids = null;
		try {
			int len = allIds.length();
			for(int i=0 ; i< len; i++ ) {
				JSONArray innerArray = allIds.getJSONArray(i);
				int len2 = innerArray.length();
				for( int j = 1; j < len2 ; j++ ) {
					if ( ids == null ) {
						ids = Integer.toString(innerArray.getInt(j));
					}else {
						ids += ","+Integer.toString(innerArray.getInt(j));
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ids ) ;
	}
	
	/**
	 * Maps each oten serial in the comma list to a JSON array. The array holds its ot text first,
	 * then the words from its decrypted en blob, if that blob is longer than four bytes. Serials
	 * with no oten row get no key.
	 */
	public static final SparseArray<JSONArray> getOtherWords(String ids) {
		SparseArray<JSONArray> sparseArray = new SparseArray<JSONArray>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,ot,en FROM oten WHERE serial IN (" + ids + ") ";
			Cursor cursor = rdb.rawQuery(qry,selections);
			
			for(;cursor.moveToNext();) {
				JSONArray entry = new JSONArray();
				int id = cursor.getInt(0);
				entry.put(cursor.getString(1));
				if ( !cursor.isNull(2)) {
					byte[] data = cursor.getBlob(2);
					if ( data.length > 4 ) {
						String words = new String(EncryptionUtils.decrypt(data),"UTF-8");
						JSONArray enWords = new JSONArray(words);
						int len = enWords.length();
						for(int i=0; i< len; i++) {
							entry.put(enWords.get(i));
						}
					}
				}
				sparseArray.put(id, entry);
			}
			
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( sparseArray );
	}
	
	/**
	 * Maps each serial in the type table to its ps text.
	 */
	public static final SparseArray<String> getTypeMapping() {
		SparseArray<String> sparseArray = new SparseArray<String>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,ps FROM type ";
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext();) {
				sparseArray.put(cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( sparseArray );
	}
	
	public static final boolean isWordInDatabase(String word) {
		boolean ret = false;
		try{
			String[] selections = null;
			String qry = String.format("SELECT serial FROM eng WHERE word = '%s'",word.replace("'", "''").toUpperCase());
			Cursor cursor = rdb.rawQuery(qry,selections);
			
			if ( cursor.moveToNext() ) {
				ret = true;
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}

	/**
	 * Rows are {serial, add_time} as strings in cursor order, with no sorting.
	 */
	public static final List<String[]> getStudyPlan() {
		List<String[]> ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM study_plan";
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				String[] row = new String[2];
				row[0] = (cursor.getString(0));
				row[1] = (cursor.getString(1));
				ret.add(row);
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}

	public static final void addToStudyPlan(String serial, long addTime) {
		try{
			ContentValues values = new ContentValues();
			values.put("serial", serial);
			values.put("add_time", addTime);
			wdb.insertOrThrow("study_plan", null, values);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void removeFromStudyPlan(String serial) {
		try{
			// The serial is placed unquoted into the WHERE clause, so it must be a numeric string.
			wdb.delete("study_plan", " serial = "+serial+" ", null);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserting with REPLACE means re-adding a serial that is already in history replaces its row,
	 * and so its add_time. Pre-8 devices use a plain insert instead.
	 */
	@SuppressLint("NewApi")
	public static final void addToHistory(String serial, long addTime, int maxHistory) {
		try{
			ContentValues values = new ContentValues();
			values.put("serial", serial);
			values.put("add_time", addTime);
			if (Build.VERSION.SDK_INT >=  8 ) {
                wdb.insertWithOnConflict("history", null, values,SQLiteDatabase.CONFLICT_REPLACE);
            }
            else {
            	wdb.insertOrThrow("history", null, values);
            }
			
			// Keeps the newest maxHistory rows. The LIMIT offset skips them and deletes up to 1000
			// older rows. For example, maxHistory 50 with 53 rows removes the three oldest.
			wdb.delete("history", " serial IN ( SELECT SERIAL FROM HISTORY ORDER BY add_time DESC "+
					" LIMIT "+maxHistory+",1000 ) ", null);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void removeFromHistory(String serial) {
		try{
			wdb.delete("history", " serial = "+serial+" ", null);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Joins the serials into one IN list for a single delete. An empty list leaves ids null, and
	 * nothing is deleted.
	 */
	public static final void removeFromHistory(List<String> serials) {
		try{
			String ids = null;
			for(int i=0; i< serials.size(); i++) {
				if ( ids == null ) {
					ids = serials.get(i);
				}else {
					ids += ","+serials.get(i);
				}
			}
			if ( ids != null ) {
				wdb.delete("history", " serial IN ("+ids+") ", null);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rows are {serial, init-capped eng word, other meaning, add_time}, newest first. The map
	 * shares the same arrays as the list, so the two later queries fill in the list in place. With
	 * an empty history, ids stays null and IN (null) matches nothing, so an empty list is
	 * returned.
	 */
	public static final List<String[]> getHistoryWidthWord() {
		List<String[]> ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM  history ORDER BY add_time DESC";
			Map<String,String[]> map = new HashMap<String,String[]>();
			Cursor cursor = rdb.rawQuery(qry,selections);
			String ids = null;
			for(;cursor.moveToNext(); ) {
				String[] row = new String[4];
				row[0] = cursor.getString(0);
				row[3] = cursor.getString(1);
				map.put(row[0], row);
				ret.add(row);
				if ( ids == null ) {
					ids = row[0];
				}else {
					ids += ","+row[0];
				}
			}
			cursor.close();
			
			qry= "SELECT serial,word FROM eng WHERE serial IN ("+ids+")";
			cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext(); ) {
				String[] row = map.get(cursor.getString(0));
				if ( row != null ) {
					row[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
			
			qry= "SELECT serial,word FROM other WHERE serial IN ("+ids+")";
			cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext(); ) {
				String[] row = map.get(cursor.getString(0));
				if ( row != null ) {
					row[2] = (cursor.getString(1));
				}
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}	
	
	/**
	 * Inserts one row into score. The serial column is not set here.
	 */
	public static final void saveScore(String name, int value, int type, long performTime) {
		try{
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("perform_time", performTime);
			values.put("val", value);
			values.put("type", type);
			wdb.insertOrThrow("score", null, values);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same comma-list delete as removeFromHistory(List), applied to study_plan.
	 */
	public static final void removeFromStudyPlan(List<String> serials) {
		try{
			String ids = null;
			for(int i=0; i< serials.size(); i++) {
				if ( ids == null ) {
					ids = serials.get(i);
				}else {
					ids += ","+serials.get(i);
				}
			}
			if ( ids != null ) {
				wdb.delete("study_plan", " serial IN ("+ids+") ", null);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes score rows by serial. An empty list deletes nothing, unlike deleteScores(), which
	 * clears the table.
	 */
	public static final void deleteScores(List<String> serials) {
		try{
			String ids = null;
			for(int i=0; i< serials.size(); i++) {
				if ( ids == null ) {
					ids = serials.get(i);
				}else {
					ids += ","+serials.get(i);
				}
			}
			if ( ids != null ) {
				wdb.delete("score", " serial IN ("+ids+") ", null);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null WHERE clause removes every study_plan row.
	 */
	public static final void removeFromStudyPlan() {
		try{
			wdb.delete("study_plan", null, null);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void deleteScores() {
		try{
			wdb.delete("score", null, null);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same three-query fill as getHistoryWidthWord, read from study_plan. Rows are {serial, word,
	 * meaning, add_time}, newest first.
	 */
	public static final List<String[]> getStudyPlanWidthWord() {
		List<String[]> ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM  study_plan ORDER BY add_time DESC";
			Map<String,String[]> map = new HashMap<String,String[]>();
			Cursor cursor = rdb.rawQuery(qry,selections);
			String ids = null;
			for(;cursor.moveToNext(); ) {
				String[] row = new String[4];
				row[0] = cursor.getString(0);
				row[3] = cursor.getString(1);
				map.put(row[0], row);
				ret.add(row);
				if ( ids == null ) {
					ids = row[0];
				}else {
					ids += ","+row[0];
				}
			}
			cursor.close();
			
			qry= "SELECT serial,word FROM eng WHERE serial IN ("+ids+")";
			cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext(); ) {
				String[] row = map.get(cursor.getString(0));
				if ( row != null ) {
					row[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
			
			qry= "SELECT serial,word FROM other WHERE serial IN ("+ids+")";
			cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext(); ) {
				String[] row = map.get(cursor.getString(0));
				if ( row != null ) {
					row[2] = (cursor.getString(1));
				}
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}
	
	/**
	 * Rows are {serial, perform_time, name, val, type, "0"}, newest first. The sixth slot is
	 * always the constant "0".
	 */
	public static final List<String[]> getScores() {
		List<String[]> ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,perform_time,name,val,type FROM  score ORDER BY perform_time DESC";
			Cursor cursor = rdb.rawQuery(qry,selections);
			for(;cursor.moveToNext(); ) {
				String[] row = new String[6];
				row[0] = (cursor.getString(0));
				row[1] = (cursor.getString(1));
				row[2] = (cursor.getString(2));
				row[3] = (cursor.getString(3));
				row[4] = (cursor.getString(4)); 
				row[5] = "0";
				ret.add(row);
			}
			cursor.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}
	
	/**
	 * data is a flat array of word and time pairs, such as ["apple",1000,"book",2000]. One IN
	 * query maps the upper-cased words to eng serials, and each known pair is then added with its
	 * time. Unknown words are skipped, and a trailing unpaired element is ignored because len is
	 * length / 2.
	 */
	public static void addWordsToStudyPlan(JSONArray data) {
		try{
			String words = null;
			int len = data.length() / 2;
			for( int i = 0 ; i < len ; i++ ) {
				if ( words == null ) {
					words = "'"+data.getString(i*2).toUpperCase().replace("'", "''")+"'";
				}else {
					words += ",'"+data.getString(i*2).toUpperCase().replace("'", "''")+"'";
				}
			}
			
			String[] selections = null;
			String qry = "SELECT serial,word FROM eng WHERE word IN ("+words+")";
			Map<String,String> map = new HashMap<String,String>();
			Cursor cursor = rdb.rawQuery(qry,selections);
			for( ; cursor.moveToNext() ; ) {
				map.put((cursor.getString(1).toUpperCase()), cursor.getString(0));
			}
			cursor.close();
			
			len = data.length() / 2;
			for( int i = 0 ; i < len ; i++ ) {
				String word = data.getString(i*2).toUpperCase();
				String serial = map.get(word);
				if ( serial != null ) {
					addToStudyPlan(serial ,data.getLong(i*2+1));
				}
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Like getStudyPlanWidthWord but without the meaning. Rows are {serial, init-capped word,
	 * add_time}.
	 */
	public static final List<String[]> getStudyPlanWidthEnglishWord() {
		List<String[]> ret = new ArrayList<String[]>();
		try{
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM  study_plan ORDER BY add_time DESC";
			Map<String,String[]> map = new HashMap<String,String[]>();
			Cursor cursor = rdb.rawQuery(qry,selections);
			String ids = null;
			for(;cursor.moveToNext(); ) {
				String[] row = new String[3];
				row[0] = cursor.getString(0);
				row[2] = cursor.getString(1);
				map.put(row[0], row);
				ret.add(row);
				if ( ids == null ) {
					ids = row[0];
				}else {
					ids += ","+row[0];
				}
			}
			cursor.close();
			
			qry= "SELECT serial,word FROM eng WHERE serial IN ("+ids+")";
			cursor = rdb.rawQuery(qry,null);
			for(;cursor.moveToNext(); ) {
				String[] row = map.get(cursor.getString(0));
				if ( row != null ) {
					row[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}

	/**
	 * Picks count random eng words: type 2 from the study plan, type 3 from history, and any other
	 * type from all words without an apostrophe. Unlike the other methods, failures propagate to
	 * the caller.
	 */
	public static final List<String[]> getMcqData(int type, int count) throws Exception{
		List<String[]> ret = new ArrayList<String[]>();
		String[] selections = null;
		String qry;
		if ( type == 2 ) {
			qry = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM study_plan)) ORDER BY RANDOM() LIMIT "+count;
		}else if ( type == 3 ) {
			qry = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM history)) ORDER BY RANDOM() LIMIT "+count;
		}else {
			qry = "SELECT serial,word FROM eng  WHERE (word not like \"%'%\") ORDER BY RANDOM() LIMIT "+count;
		}
		Cursor cursor = rdb.rawQuery(qry,selections);
		for( ;cursor.moveToNext(); ) {
			String[] row = new String[2];
			row[0] = (cursor.getString(0));
			row[1] = Utils.initCap(cursor.getString(1));
			ret.add(row);
		}
		cursor.close();
		return ( ret );
	}

	/**
	 * info is {serial, word}. When isEnToOther is true, the English word is the question and the
	 * meaning is the answer; when it is false, the two are swapped. Each loop pass asks only for
	 * the wrong answers still missing.
	 */
	public static final  McqData getMcqData(String[] info, boolean isEnToOther, int wordType) {
		McqData ret =  new McqData();
		try{
			List<String> forbiddenList = new ArrayList<String>();
			String[] selections = null;
			
			String word = null;
			if ( isEnToOther ) {
				ret.setQuestion(info[1]);
			}else {
				ret.setAnswer(info[1]);
				forbiddenList.add(info[1]);
			}
			
			// The correct answer goes into the forbidden list first so no wrong answer can repeat
			// it; in the other direction the English answer is there too.
			String qry = "SELECT word FROM other WHERE  (serial = " + info[0] + ") ";
			Cursor cursor = rdb.rawQuery(qry,selections);
			if ( cursor.moveToNext() ) {
				word = (cursor.getString(0));
				forbiddenList.add(word);
				if ( isEnToOther ) {
					ret.setAnswer(word);
				}else {
					ret.setQuestion(word);
				}
			}
			cursor.close();
			
			int count = 0;
			
			// keep drawing random words until three distinct wrong answers are found
			while( count < 3 ) {
				if ( isEnToOther ) {
					// Wrong meanings come from other rows for any serial except the question's, so
					// another word sharing the same meaning text is rejected by the forbidden
					// list.
					qry = "SELECT word FROM other WHERE ( serial !=  " + info[0] + "  ) ORDER BY RANDOM() LIMIT " + (3-count);
					cursor = rdb.rawQuery(qry,selections);
					for( ;cursor.moveToNext(); ) {
						word = (cursor.getString(0));
						if ( !forbiddenList.contains(word)) {
							forbiddenList.add(word);
							switch ( count ) {
								case 0:
									ret.setWrongAnswer1(word);
									break;
								case 1:
									ret.setWrongAnswer2(word);
									break;
								case 2:
									ret.setWrongAnswer3(word);
									break;
							}
							count++;
						}
					}
					cursor.close();
				}else {
					qry = "SELECT word FROM eng WHERE ( serial != " + info[0]+ " ) ORDER BY RANDOM() LIMIT " + (3-count);
					cursor = rdb.rawQuery(qry,selections);
					for( ;cursor.moveToNext(); ) {
						word = Utils.initCap(cursor.getString(0));
						if ( !forbiddenList.contains(word)) {
							forbiddenList.add(word);
							switch ( count ) {
								case 0:
									ret.setWrongAnswer1(word);
									break;
								// The question is the other-language word, so wrong answers come
								// from eng and are init-capped to match the capitalised answer
								// before the duplicate check.
								case 1:
									ret.setWrongAnswer2(word);
									break;
								case 2:
									ret.setWrongAnswer3(word);
									break;
							}
							count++;
						}
					}
					cursor.close();
				}
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return ( ret );
	}
	
}
