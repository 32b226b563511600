package com.valralor.mobitrip.routes;

import android.database.sqlite.SQLiteDatabase;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseUpgrader;

/**
 * Upgrades Routes database.
 */
public class MTRouteDatabaseUpgrade implements
		DatabaseUpgrader {

	@Override
	public void upgrade(SQLiteDatabase database, int currentVersion) {
		int dbVersion = database.getVersion();
		MTLog.d(AppUtils.getTag(MTRouteDatabaseUpgrade.class), "Upgrade required from " + dbVersion + " to " + currentVersion);
		if(dbVersion == 0 || dbVersion == 1){
			upgradeFrom1to2(database);
		}
		if(dbVersion <= 2){
			upgradeFrom2to3(database);
		}
		// The steps run in order, and each later check still sees the starting version, so a
		// database at version 1 passes through all three steps. Version 0 is treated like version
		// 1.
		if(dbVersion <= 3){
			upgradeFrom3to4(database);
		}
	}


	/**
	 * Upgrade from version 1 to version 2 - adds the tag to route table
	 */
	private static void upgradeFrom1to2(SQLiteDatabase database) {

		// Each route and tag pair appears only once, which the composite primary key enforces.
		database.execSQL("create table \"tag_to_route\" (\"route_id\" integer not null , \"tag_id\" integer not null , \"on_map\" bool default 0 , primary key (\"route_id\", \"tag_id\"))");
		database.setVersion(2);
	}
	
	/**
	 * Upgrade from version 2 to version 3 - adds the route type column
	 */
	private static void upgradeFrom2to3(SQLiteDatabase database) {

		// Existing rows get typeId -1.
		database.execSQL("ALTER TABLE \"routes\" ADD COLUMN \"typeId\" INTEGER DEFAULT -1");
		database.setVersion(3);
	}
	
	/**
	 * Upgrade from version 3 to version 4 - adds route text information and way point text information
	 */
	private static void upgradeFrom3to4(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE \"route_text\" (\"route_id\" INTEGER PRIMARY KEY  NOT NULL , \"route_text\" TEXT)");
		database.execSQL("CREATE TABLE \"way_point_text\" ( \"route_id\" INTEGER NOT NULL, \"way_point_id\" INTEGER NOT NULL , \"way_point_text\" TEXT , primary key (\"route_id\", \"way_point_id\"))");
		database.setVersion(4);
	}

}
