package com.valralor.mobitrip.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface for all classes which have to upgrade database structure
 * 
 */
public interface DatabaseUpgrader {

	/**
	 * Upgrade database to new version
	 * 
	 * @param newVersion
	 */
	void upgrade(SQLiteDatabase database, int newVersion);
}
