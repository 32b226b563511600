/*
 * Brings the places database schema up to version 6 by running, in order, each migration step
 * newer than the stored version; each step adds columns or tables and then records its own version
 * number. Steps are cumulative: a database at version 0 runs all five, one at 1 or 2 starts at
 * upgradeFrom2to3, and one at 5 runs only the last. newVersion is only logged, since the last step
 * fixes the final version.
 */
package com.valralor.mobitrip.places;

import android.database.sqlite.SQLiteDatabase;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseUpgrader;

public class ModeDatabaseUpgrader implements DatabaseUpgrader {

	/**
	 * Matches the version written by upgradeFrom5to6.
	 */
	public static final int CURRENT_VERSION = 6;
	@Override
	public void upgrade(SQLiteDatabase db, int newVersion) {
		int oldVersion = db.getVersion();
		
		MTLog.d(AppUtils.getTag(ModeDatabaseUpgrader.class), "Upgrade required from " + oldVersion + " to " + newVersion);
		
		// Only version 0 gets the event columns; a database at version 1 skips this step.
		if(oldVersion == 0) {
			upgradeFrom0to2(db);
		}
		if(oldVersion <= 2) {
			upgradeFrom2to3(db);
		}
		if(oldVersion <= 3) {
			upgradeFrom3to4(db);
		}
		if(oldVersion <= 4) {
			upgradeFrom4to5(db);
		}
		if(oldVersion <= 5) {
			upgradeFrom5to6(db);
		}
		
	}

	private static void upgradeFrom0to2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE event ADD COLUMN EVENT_PARENT_ID INTEGER;");
		db.execSQL("ALTER TABLE event ADD COLUMN EVENT_PARENT_MODE_ID INTEGER;");
		
		// Each step writes its version right after its SQL, so if a later statement throws, the
		// stored version still names the last finished step.
		db.setVersion(2);
	}
	
	private static void upgradeFrom2to3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE places ADD COLUMN DISTINGUISHED BOOL DEFAULT 0;");
		db.execSQL("ALTER TABLE places ADD COLUMN ALTITIUDE BOOL DEFAULT 0;");
		db.setVersion(3);
	}
	
	private static void upgradeFrom3to4(SQLiteDatabase db) {
		// The composite key allows one row per place and tag pair; ON_MAP defaults to 0.
		db.execSQL("CREATE TABLE \"TAG_TO_PLACE\" (" +
				"\"PLACE_ID\" INTEGER NOT NULL , " +
				"\"TAG_ID\" INTEGER NOT NULL , " +
				"\"ON_MAP\" BOOL DEFAULT 0 , " +
				"PRIMARY KEY (\"PLACE_ID\", \"TAG_ID\"))");
		
		db.setVersion(4);
	}
	
	private static void upgradeFrom4to5(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE \"PLACE_TEXT\" (" +
			"\"PLACE_ID\" INTEGER PRIMARY KEY  NOT NULL  UNIQUE , " +
			"\"TEXT\" TEXT)");
		db.execSQL("ALTER TABLE \"PLACES\" ADD COLUMN \"SOURCE_MODE\" TEXT;");
		
		db.setVersion(5);
	}

	private static void upgradeFrom5to6(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE \"PICTURE_DESCRIPTION\" (" +
			"\"PICTURE_ID\" INTEGER NOT NULL , " +
			"\"PICTURE_SUB_ID\" INTEGER NOT NULL , " +
			"\"DESCRIPTION\" TEXT, " +
			"\"TYPE\" INTEGER, " + 
			"PRIMARY KEY (\"PICTURE_ID\", \"PICTURE_SUB_ID\" , \"TYPE\"))");
		
		db.setVersion(6);
	}

}
