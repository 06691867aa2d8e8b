/*
 * Provides the app's prebuilt SQLite dictionary: manageDatabase puts the file in place,
 * openDataBase opens it and close releases it. The file name joins a prefix, the version and a
 * suffix, so with version 10 it is pbd10.db under the app's database path. manageDatabase first
 * reads study-plan entries out of any other matching files and deletes those files. If pbd10.db is
 * absent, it then joins the asset parts into it. onCreate and onUpgrade are empty, so this helper
 * never creates or migrates tables itself, and manageDatabase must run before openDataBase.
 */
package com.zalnotor.bd;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;

public class DatabaseHelper extends SQLiteOpenHelper{
    private static final String DATABSE_FILE_PREFIX = "pbd";
    private static final String DATABSE_FILE_POSTFIX = ".db";
    public static final String DATABSE_FILE_FOLDER_NAME = "db/";
    /**
     * Feeds both the file name and the version given to SQLiteOpenHelper. Changing it changes the
     * name, and manageDatabase then treats the file under the old number as another matching file
     * to read and delete.
     */
    private static final int DB_VERSION = 10;
    /**
     * Asset names under db/ whose contents are joined in this order to form the database file. The
     * list order is the byte order of the result, so reordering or dropping an entry yields a
     * corrupt file.
     */
    private static final String[] FILE_PARTS={
            "db.db.001"
           ,"db.db.002"
           ,"db.db.003"
           ,"db.db.004"
           ,"db.db.005"
           ,"db.db.006"
           ,"db.db.007"
           ,"db.db.008"
           ,"db.db.009"
    	   ,"db.db.010"
    	   ,"db.db.011"
    	   ,"db.db.012"
		}; 
 
    private SQLiteDatabase myDataBase; 
    private Context context;
 	
    /**
     * Takes and keeps a reference of the passed context in order to locate and open the database file.
     */
    public DatabaseHelper(Context context) { 
        // getDBName and getVersionNo are static so they can run inside the call to super.
        super(context, context.getDatabasePath(getDBName(context)).getAbsolutePath(), null, getVersionNo(context)); 
        this.context = context; 
    } 
    private static String getDBName(Context context) {
    	String ret="";
    	try {	    	
    		ret = DATABSE_FILE_PREFIX+getVersionNo(context)+DATABSE_FILE_POSTFIX;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return ret;
    } 
    private static int getVersionNo(Context context) {
    	return DB_VERSION;
    }	

    /**
     * Opens read-write without localized collators. Opening fails with an SQLException if the file
     * does not exist, so manageDatabase must have built it first.
     */
    public void openDataBase() throws SQLException{    
    	myDataBase = SQLiteDatabase.openDatabase(context.getDatabasePath(getDBName(context)).getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE); 
    }
    
    @Override
    public synchronized void close() { 
    	    // myDataBase stays null until openDataBase succeeds, so close also works when the
    	    // database was never opened.
    	    if(myDataBase != null) 
    		    myDataBase.close(); 
    	    super.close(); 
    } 
    @Override
    public void onCreate(SQLiteDatabase db) {} 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {} 
    private static String getDatabasePreviousDir(Context context) {
    	return "/data/data/"+context.getPackageName()+"/databases/";
    }
    public static boolean databaseFileExists(Context context) {
    	boolean ret = false;
    	try {
    		ret = context.getDatabasePath(getDBName(context)).exists();	    	
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    /**
     * Collects the study plan words from older database files, removes those files,
     * and assembles the current database from the asset parts if it does not exist yet.
     * */
    public static JSONArray manageDatabase(Context context){
    	JSONArray jsonArray = new JSONArray();
    	try {    		
			String databaseFileName = getDBName(context);
			File pFile = new File(getDatabasePreviousDir(context));
			File dbFile = new File(pFile, databaseFileName);
			File databaseFile = context.getDatabasePath(databaseFileName);
	    	File parentFile = databaseFile.getParentFile(); 
	        // The fixed /data/data path is scanned only when it differs from the directory
	        // getDatabasePath uses, so the second loop does not handle the same files again.
	        if(!dbFile.getAbsolutePath().equals(databaseFile.getAbsolutePath()) && pFile.exists() && pFile.isDirectory()){
		        File[] files = pFile.listFiles();
		        if(files != null && files.length > 0){
		        	for(int i=0;i<files.length;i++){
	        			if(files[i].isFile() && files[i].getName().endsWith(DATABSE_FILE_POSTFIX) && files[i].getName().startsWith(DATABSE_FILE_PREFIX)){
	        	    		try {
		            			// Each matching file is copied onto the current-name path so
		            			// initDB opens it. Each study-plan entry adds its [1] and [2] to
		            			// the flat array, so two entries give four elements.
		            			OutputStream myOutput = new FileOutputStream(databaseFile);
		                		byte[] buffer = new byte[1024];
		                		int length;
		                		FileInputStream myInput = null;
		                		try {
		                			myInput = new FileInputStream(files[i]);
		                			while ((length = myInput.read(buffer)) > 0){
		                				myOutput.write(buffer, 0, length);
		                			}
		                			myOutput.flush();
		                		} finally {
		                			// Closed whether or not the copy failed.
		                			if(myInput != null) myInput.close();
		                			myOutput.close();
		                		}
		                		DatabaseAccessor.initDB(context);
		                		final List<String[]> studyPlan = DatabaseAccessor.getStudyPlanWidthEnglishWord();
		                		if(studyPlan.size()>0){
		                			final int len = studyPlan.size();
		                			for(int j=0;j<len;j++){
										jsonArray.put(studyPlan.get(j)[1]);
										jsonArray.put(studyPlan.get(j)[2]);
									}
		                		}
		                		DatabaseAccessor.closeDB();
	        				} catch (Exception e) {e.printStackTrace();}
	        				// The copy and its source are both deleted even if reading failed, so
	        				// the file is rebuilt from the assets below.
	        				databaseFile.delete();
	        				files[i].delete();
	        			}
		        	}
		        }
	        }
	        if(parentFile.exists()){    				        		        	
        		// A plain file sitting where the database folder belongs is replaced by a
        		// directory.
        		if(!parentFile.isDirectory()){
        			parentFile.delete();
        			parentFile.mkdirs();
        		}else{
			        File[] files = parentFile.listFiles();
			        if(files != null && files.length > 0){
			        	for(int i=0;i<files.length;i++){
	        				// The current-name file is skipped, so a database built on an earlier
	        				// run is kept.
	        				if(files[i].isFile() && !files[i].getName().equals(databaseFileName)){
								try {
									if(files[i].getName().endsWith(DATABSE_FILE_POSTFIX) && files[i].getName().startsWith(DATABSE_FILE_PREFIX)){
										// Renaming lets initDB open the older file under the
										// current name; deleting afterwards, even when reading it
										// failed, forces a rebuild from the assets.
										files[i].renameTo(databaseFile);
										try {
											DatabaseAccessor.initDB(context);
											final List<String[]> studyPlan = DatabaseAccessor.getStudyPlanWidthEnglishWord();
											if(studyPlan.size()>0){
												final int len = studyPlan.size();
												for(int j=0;j<len;j++){
													jsonArray.put(studyPlan.get(j)[1]);
													jsonArray.put(studyPlan.get(j)[2]);
												}
											}
											DatabaseAccessor.closeDB();
										} finally {
											databaseFile.delete();
											files[i].delete();
										}
									}
								}catch (Exception e) {e.printStackTrace();}
		        			}
			        	}
			        }
        		}
	        }else{
        		parentFile.mkdirs();	        		
	        }
			// Built only when absent, so a complete file from an earlier run is kept. It is written
			// under a temporary name and renamed once complete, so an exception partway leaves no
			// partial file under the current name and the next run builds it again.
			if(!databaseFile.exists()){
				File partialFile = new File(databaseFile.getPath() + ".part");
				OutputStream myOutput = new FileOutputStream(partialFile);
				try {
					byte[] buffer = new byte[1024];
					InputStream myInput;
					int length;
					int i=0;
					// Each part is appended in full before the next one is opened.
					while(i<FILE_PARTS.length){
						myInput = context.getAssets().open(DATABSE_FILE_FOLDER_NAME+FILE_PARTS[i]);
						try {
							while ((length = myInput.read(buffer)) > 0){
								myOutput.write(buffer, 0, length);
							}
						} finally {
							myInput.close();
						}
						i++;
					}
					myOutput.flush();
				} finally {
					myOutput.close();
				}
				// The rename happens only after every part has been written and the stream closed.
				partialFile.renameTo(databaseFile);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return jsonArray;
    } 
}
