/*
 * Brings the main SQLite schema from whatever version the database reports up to version 10,
 * adding columns to modes, tags and loadedMaps and creating the polygons, tags, mapsLocation and
 * modeTypeDefinition tables along the way. upgrade reads the stored version once and then runs, in
 * ascending order, every step whose starting version is at or above it. Each step ends by writing
 * its own target version, so the stored version always names the last step that finished.
 */
package com.valralor.mobitrip.programs;

import android.database.sqlite.SQLiteDatabase;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseUpgrader;

public class MainDatabaseUpgrade implements DatabaseUpgrader {

	@Override
	public void upgrade(SQLiteDatabase db, int currentVersion) {
		// Each check below compares against this starting value, not against versions written by
		// earlier steps, so the chain falls through. For example, a database at 7 runs 7to8, 8to9
		// and 9to10 and ends at 10.
		int version = db.getVersion();
		// currentVersion is used only in this log line; the version reached is fixed by the last
		// step, which writes 10.
		MTLog.d(AppUtils.getTag(MainDatabaseUpgrade.class), "Upgrade required from " + version + " to " + currentVersion);
		//main table versions
		if (version == 0) {
			upgradeFrom0to2(db);
		}
		if (version <= 2) {
			upgradeFrom2to3(db);
		}
		if (version <= 3) {
			upgradeFrom3to4(db);
		}
		if (version <= 4) {
			upgradeFrom4to5(db);
		}
		if (version <= 5) {
			upgradeFrom5to6(db);
		}
		if (version <= 6) {
			upgradeFrom6to7(db);
		}
		if (version <= 7) {
			upgradeFrom7to8(db);
		}
		if (version <= 8) {
			upgradeFrom8to9(db);
		}
		if (version <= 9) {
			upgradeFrom9to10(db);
		}
	}
	
	private static void upgradeFrom0to2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE modes ADD COLUMN centerLat INTEGER;");
		db.execSQL("ALTER TABLE modes ADD COLUMN centerLon INTEGER;");
		// setVersion comes after the statements, so if one of them throws, the old version stays
		// stored and the exception leaves upgrade before any later step runs.
		db.setVersion(2);
	}
	
	private static void upgradeFrom2to3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE modes ADD COLUMN modeColor INTEGER;");
		// The key joins mode, language and point id, so one mode can hold many outline points per
		// language.
		db.execSQL("CREATE TABLE \"polygons\" (" +
				"\"modeId\" INTEGER NOT NULL , " +
				"\"modeLanguage\" INTEGER NOT NULL , " +
				"\"polygoneId\" INTEGER NOT NULL , " +
				"\"polygoneLat\" INTEGER NOT NULL , " +
				"\"polygoneLon\" INTEGER NOT NULL , " +
				"\"ver\" INTEGER NOT NULL  DEFAULT 0 , " +
				"\"sourceModeId\" VARCHAR , " +
				"PRIMARY KEY (\"modeId\", \"modeLanguage\", \"polygoneId\"))");
		db.execSQL("CREATE TABLE \"tags\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"label\" VARCHAR,\"description\" VARCHAR,\"ver\" INTEGER)");
		db.setVersion(3);
	}
	
	private static void upgradeFrom3to4(SQLiteDatabase db) {
		// SQLite needs a default when ALTER TABLE adds a NOT NULL column, so that existing rows
		// get a value; here both columns become 0.
		db.execSQL("ALTER TABLE modes ADD COLUMN mainModeType INTEGER NOT NULL  DEFAULT 0;");
		db.execSQL("ALTER TABLE modes ADD COLUMN mapType INTEGER NOT NULL  DEFAULT 0;");
		db.setVersion(4);
	}
	
	private static void upgradeFrom4to5(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE modes ADD COLUMN description VARCHAR;");
		db.setVersion(5);
	}
	
	private static void upgradeFrom5to6(SQLiteDatabase db) {
		// BOOL columns take the given default for existing rows; group, list and place-details
		// visibility start on (1), and the other flags start off (0).
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"groupAccess\" BOOL DEFAULT 1;");
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"searchAccess\" BOOL DEFAULT 0;");
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"showOnList\" BOOL DEFAULT 1;");
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"showInPlaceDetails\" BOOL DEFAULT 1;");
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"showInPlaceSubDetails\" BOOL DEFAULT 0;");
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"showOnMap\" BOOL DEFAULT 0;");
		db.setVersion(6);
	}
	
	private static void upgradeFrom6to7(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE \"modes\" ADD COLUMN \"isAnyRoute\" BOOL DEFAULT 0;");
		db.setVersion(7);
	}
	
	private static void upgradeFrom7to8(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE \"loadedMaps\" ADD COLUMN \"mapLocationId\" INTEGER NOT NULL DEFAULT 0;");
		// The new loadedMaps.mapLocationId defaults to 0 for existing rows, so those rows point to
		// no mapsLocation id until one is written.
		db.execSQL("CREATE  TABLE \"mapsLocation\" (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"title\" TEXT NOT NULL , \"description\" TEXT, \"location\" TEXT NOT NULL, \"ver\" INTEGER NOT NULL DEFAULT 0)");
		db.setVersion(8);
	}
	
	private static void upgradeFrom8to9(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE \"tags\" ADD COLUMN \"showOnPicture\" BOOL DEFAULT 0;");
		db.setVersion(9);
	}
	
	private static void upgradeFrom9to10(SQLiteDatabase db) {
		// Existing modesType rows are discarded, not copied into modeTypeDefinition. DROP TABLE
		// without IF EXISTS throws when the table is absent, which stops the chain before version
		// 10 is stored.
		db.execSQL("DROP TABLE \"modesType\"");
		db.execSQL("CREATE TABLE \"modeTypeDefinition\" " +
				"(\"id\" INTEGER PRIMARY KEY  NOT NULL ," +
				"\"name\" VARCHAR NOT NULL ," +
				"\"imageSourceFileName\" VARCHAR NOT NULL ," +
				"\"title\" VARCHAR NOT NULL , " +
				"\"description\" TEXT, " +
				"\"rankingModeId\" INTEGER, " +
				"\"rankingFilterTypeId\" INTEGER, " +
				"\"searchText\" TEXT, " +
				"\"orderPosition\" INTEGER, " +
				"\"version\" INTEGER NOT NULL)");
		db.setVersion(10);
	}
}
