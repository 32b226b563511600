/*
 * Stores installed programs, their loaded data packets, maps, polygons, tag definitions, mode-type
 * definitions and map locations in the app's main SQLite database, and mirrors parts of it in
 * in-memory caches. One instance is created lazily under a class lock. Methods that use the
 * database call getDatabaseAndLock, use prepared statements registered by integer key in the
 * constructor, and call releaseDatabaseLock in finally. Writes report an SQLCommandResult, and the
 * larger removals run in an AsyncTask behind a ProgressDialog before calling an Action.
 * getProgramFromDatabase refills the programs map and rebuildProgramsAndModesFromDatabase refills
 * the modes set, so the cache getters only see data after those calls.
 */
package com.valralor.mobitrip.programs;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.maps.MapsStructure;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.comparators.ProgramComparator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseContainer;
import com.valralor.mobitrip.utils.DatabaseHelper;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;
import com.valralor.mobitrip.utils.VersionComparator;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Database helper for the file main.mgd in the application directory, opened at schema VERSION
 * with MainDatabaseUpgrade registered as its upgrader.
 */
public class ProgramModesManager extends DatabaseHelper {

	/**
	 * Process-wide instance, set once by getProgramModesManager and never reset in this class.
	 */
	private static ProgramModesManager programModesManager = null;

	private static final String COLUMN_SEARCH_TEXT = "searchText";

	private static final String COLUMN_GROUP_ACCESS = "groupAccess";

	private static final String COLUMN_SEARCH_ACCESS = "searchAccess";

	/**
	 * The constant name is used as it stands; the column it names is showInPlaceSubDetails, and it
	 * must match the schema.
	 */
	private static final String COLUMN_SHOW_IN_PLACE_SUNDETAILS = "showInPlaceSubDetails";

	private static final String COLUMN_SHOW_IN_PLACE_DETAILS = "showInPlaceDetails";

	private static final String COLUMN_SHOW_ON_LIST = "showOnList";

	private static final String COLUMN_SHOW_ON_MAP = "showOnMap";

	private static final String COLUMN_SHOW_ON_PICTURE = "showOnPicture";

	private static final String COLUMN_DESCRIPTION = "description";

	/**
	 * The polygon columns are spelled "polygone" in the database, and these strings must match the
	 * table schema exactly.
	 */
	private static final String COLUMN_POLYGON_ID = "polygoneId";

	private static final String COLUMN_POLYGON_LAT = "polygoneLat";

	private static final String COLUMN_POLYGON_LON = "polygoneLon";

	private static final String COLUMN_CENTER_LAT = "centerLat";

	private static final String COLUMN_CENTER_LON = "centerLon";

	private static final String COLUMN_MAIN_MODE_TYPE = "mainModeType";

	private static final String COLUMN_TITLE = "title";

	/**
	 * Tag rows keep the tag's title in this column: addOrUpdateTagDefinition binds getTitle()
	 * here, and readTagsFromDatabase reads it back as the label.
	 */
	private static final String COLUMN_LABEL = "LABEL";

	private static final String COLUMN_ID = "id";

	private static final String COLUMN_MODE_IS_ANY_ROUTE = "isAnyRoute";

	private static final String COLUMN_VER = "ver";

	private static final String COLUMN_ORDER = "orderPosition";

	/**
	 * COLUMN_MODE_VERSION and COLUMN_VERSION are both "version", so either one names the same
	 * column. The loadedModes code uses the first and the loadedMaps and type-definition code uses
	 * the second.
	 */
	private static final String COLUMN_MODE_VERSION = "version";

	private static final String COLUMN_VERSION = "version";

	private static final String COLUMN_MODE_COLOR = "modeColor";

	private static final String COLUMN_SOURCE_MODE_ID = "sourceModeId";

	private static final String COLUMN_NAME = "name";

	private static final String COLUMN_LOCATION = "location";

	private static final String COLUMN_IMAGE_SOURCE_FILE_NAME = "imageSourceFileName";

	private static final String COLUMN_RANKING_MODE_ID = "rankingModeId";

	private static final String COLUMN_RANKING_FILTER_TYPE_ID = "rankingFilterTypeId";

	private static final String COLUMN_MODE_LANGUAGE = "modeLanguage";

	private static final String COLUMN_MODE_TYPE = "modeType";

	private static final String COLUMN_MODE_ID = "modeId";

	private static final String COLUMN_MAP_TYPE = "mapType";

	private static final String COLUMN_MODE_IMAGE = "modeImage";

	private static final String COLUMN_MODE_TITLE = "modeTitle";

	private static final String COLUMN_MAP_PLACE_ID = "mapPlaceId";

	private static final String TABLE_LOADED_MODES = "loadedModes";

	private static final String TABLE_LOADED_MAPS = "loadedMaps";

	private static final String TABLE_MODES = "modes";

	private static final String TABLE_POLYGONS = "polygons";

	private static final String TABLE_TAGS = "TAGS";

	private static final String TABLE_MODE_TYPE_DEFINITION = "modeTypeDefinition";

	private static final String TABLE_MAPS_LOCATION = "mapsLocation";

	/**
	 * Keys under which getStatements registers SQL and container.getStatement looks it up again.
	 * Each key must stay unique, or one statement would overwrite another in the map.
	 */
	private static final int EXIST_MAP_STATEMENT = 1;

	private static final int EXIST_MODE_STATEMENT = 2;

	private static final int EXIST_ANY_MAP_STATEMENT = 3;

	private static final int EXIST_POLYGON_STATEMENT = 4;

	private static final int GET_POLYGON_COLOR_STATEMENT = 5;

	private static final int EXIST_LOADED_MODE_STATEMENT = 6;

	private static final int EXIST_TAG_STATEMENT = 7;

	private static final int EXIST_PROGRAM_TYPE_DEF_STATEMENT = 8;

	private static final int EXIST_LOCATION_STATEMENT = 9;
	
	private static final int INSERT_TAG_STATEMENT = 10;

	private static final int INSERT_PROGRAMTYPE_DEF_STATEMENT = 11;

	private static final int INSERT_LOCATION_STATEMENT = 12;

	private static final int UPDATE_ROUTE_STATEMENT = 13;

	/**
	 * Schema version handed to DatabaseHelper together with MainDatabaseUpgrade; a schema change
	 * needs a higher number here.
	 */
	public static final int VERSION = 10;

	private Context context;

	/**
	 * Static map from tag id to tag, shared by every caller through getTag and getTagsMap. It
	 * stays empty until reloadTagsFromDatabase runs.
	 */
	private static Map<Integer, InformationTag> tagsMap = new HashMap<Integer, InformationTag>();

	/**
	 * Built and written to the database only the first time getProgramModesManager sees it as
	 * null, so the insert happens at most once per process.
	 */
	private static MapLocationDef defaultTuristMapLocation = null;

	/**
	 * ProgramMode cache filled only by rebuildProgramsAndModesFromDatabase. Every lookup scans it
	 * linearly and compares the program id while ignoring case.
	 */
	private Set<ProgramMode> modes = new HashSet<ProgramMode>();

	/**
	 * Program cache keyed by program id concatenated with the language id. For example, "rome" in
	 * language 2 has the key "rome2". getProgramFromDatabase clears it and fills it again each
	 * time it runs.
	 */
	private Map<String, Program> programs = new HashMap<String, Program>();

	/**
	 * Replaced in place by readMapsLocationFromDatabase; getMapLocationsFromCache hands out this
	 * same list object.
	 */
	private List<MapLocationDef> mapLocations = new ArrayList<MapLocationDef>();

	private MobiTripContext mobiTripContext;

	/**
	 * The whole body runs under the class monitor, so concurrent first calls create a single
	 * instance. Arguments given after the first call are used only while the default location is
	 * still null.
	 */
	public static ProgramModesManager getProgramModesManager(
			MobiTripContext mobiTripContext, Context context) {
		synchronized (ProgramModesManager.class) {
			if (programModesManager == null) {
				programModesManager = new ProgramModesManager(mobiTripContext,
						context);
			}
			// Writes location id 1 with ver 2. addOrUpdateLocationDefinition replaces a stored
			// id-1 row only if its ver is 2 or lower. A stored ver of 3 stays, and the call
			// returns SKIPPED.
			if (defaultTuristMapLocation == null) {
				defaultTuristMapLocation = new MapLocationDef(
						1, context
								.getString(R.string.map_location_turist_title),
						context.getString(R.string.map_location_turist_title),
						"OpenStreetMapTracks",
						2);
				programModesManager
						.addOrUpdateLocationDefinition(defaultTuristMapLocation);
			}
			return programModesManager;
		}
	}

	/**
	 * Private so that instances come only from getProgramModesManager. The statements from
	 * getStatements are registered under the keys that the methods below pass to
	 * container.getStatement.
	 */
	private ProgramModesManager(MobiTripContext mobiTripContext, Context context) {
		super(VERSION, mobiTripContext, context);
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.registerDatabaseUpgrader(new MainDatabaseUpgrade());
		this.registerStatements(this.getStatements());
	}

	public Program getCommonProgram() {
		return Program.getCommonProgram(mobiTripContext, context);
	}

	/**
	 * Each SQL string's "?" placeholders are bound by position in the callers. For example,
	 * EXIST_LOADED_MODE_STATEMENT takes modeId, language and type as 1, 2 and 3, in the order
	 * compareWithLocalPackageVersion binds them.
	 */
	private Map<Integer, String> getStatements() {
		Map<Integer, String> ret = new HashMap<Integer, String>();
		ret.put(EXIST_ANY_MAP_STATEMENT, "select count(*) from "
				+ TABLE_LOADED_MAPS);
		// Selects the version instead of a count, so existMap and compareWithLocalMapVersion read
		// "no row" from the SQLiteDoneException that simpleQueryForString throws when the query
		// returns no rows.
		ret.put(EXIST_MAP_STATEMENT, "select " + COLUMN_VERSION + " from "
				+ TABLE_LOADED_MAPS + " where " + COLUMN_MAP_PLACE_ID + " = ?");
		ret.put(EXIST_MODE_STATEMENT, "select count(*) from " + TABLE_MODES
				+ " where " + COLUMN_MODE_ID + " = ? and "
				+ COLUMN_MODE_LANGUAGE + " = ?");
		ret.put(EXIST_POLYGON_STATEMENT, "select count(*) from "
				+ TABLE_POLYGONS + " where " + COLUMN_MODE_ID + " = ? and "
				+ COLUMN_MODE_LANGUAGE + " = ?");
		ret.put(GET_POLYGON_COLOR_STATEMENT, "select " + COLUMN_MODE_COLOR
				+ " from " + TABLE_MODES + " where " + COLUMN_MODE_ID + " = ? and "
				+ COLUMN_MODE_LANGUAGE + " = ?");
		ret.put(EXIST_LOADED_MODE_STATEMENT, "select " + COLUMN_VERSION
				+ " from " + TABLE_LOADED_MODES + " where " + COLUMN_MODE_ID
				+ " = ? and " + COLUMN_MODE_LANGUAGE + " = ? "
				+ " and " + COLUMN_MODE_TYPE + " = ?");
		ret.put(EXIST_TAG_STATEMENT, "select count(*)"
				+ " from " + TABLE_TAGS + " where " + COLUMN_ID + " = ?");
		ret.put(EXIST_PROGRAM_TYPE_DEF_STATEMENT, "select count(*)"
				+ " from " + TABLE_MODE_TYPE_DEFINITION + " where "
				+ COLUMN_ID + " = ?");
		ret.put(EXIST_LOCATION_STATEMENT, "select count(*)"
				+ " from " + TABLE_MAPS_LOCATION + " where " + COLUMN_ID
				+ " = ?");
		// The 11 placeholders follow the column order given here, and addOrUpdateTagDefinition
		// binds them in that same order: id, label, description, ver, then the seven flags stored
		// as 1 or 0.
		ret.put(
				INSERT_TAG_STATEMENT,
				"insert into "
						+ TABLE_TAGS
						+ " ("
						+ COLUMN_ID
						+ ","
						+ COLUMN_LABEL
						+ "," + COLUMN_DESCRIPTION + "," + COLUMN_VER + ","
						+ COLUMN_GROUP_ACCESS + "," + COLUMN_SEARCH_ACCESS
						+ "," + COLUMN_SHOW_ON_LIST + ","
						+ COLUMN_SHOW_IN_PLACE_DETAILS + ","
						+ COLUMN_SHOW_IN_PLACE_SUNDETAILS + ","
						+ COLUMN_SHOW_ON_MAP + "," + COLUMN_SHOW_ON_PICTURE
						+ ") values (?,?,?,?,?,?,?,?,?,?,?)");

		// The 10 placeholders match the bindings in addOrUpdateProgramModeTypeDefinition.
		// Description, ranking, filter type, search text and order may be NULL.
		ret.put(
				INSERT_PROGRAMTYPE_DEF_STATEMENT,
				"insert into "
						+ TABLE_MODE_TYPE_DEFINITION
						+ " ("
						+ COLUMN_ID
						+ ","
						+ COLUMN_NAME
						+ ","
						+ COLUMN_IMAGE_SOURCE_FILE_NAME
						+ ","
						+ COLUMN_TITLE
						+ ","
						+ COLUMN_DESCRIPTION
						+ ","
						+ COLUMN_RANKING_MODE_ID
						+ ","
						+ COLUMN_RANKING_FILTER_TYPE_ID
						+ ","
						+ COLUMN_SEARCH_TEXT
						+ ","
						+ COLUMN_ORDER
						+ ","
						+ COLUMN_VERSION
						+ ") values (?,?,?,?,?,?,?,?,?,?)");

		ret.put(INSERT_LOCATION_STATEMENT, "insert into "
				+ TABLE_MAPS_LOCATION + " (" + COLUMN_ID + "," + COLUMN_TITLE
				+ "," + COLUMN_DESCRIPTION + "," + COLUMN_LOCATION + ","
				+ COLUMN_VER + ") values (?,?,?,?,?)");

		// Binds the route flag as 1 or 0 first, then the main program id and the language id.
		ret.put(UPDATE_ROUTE_STATEMENT, "update " + TABLE_MODES
				+ " set "+ COLUMN_MODE_IS_ANY_ROUTE + " = ?"
				+ " where " + COLUMN_MODE_ID + " = ? and "
				+ COLUMN_MODE_LANGUAGE + " = ?");
		return ret;
	}

	/**
	 * SUCCESS means rows were written, SKIPPED means a stored row with a higher version was kept
	 * unchanged, and ERROR means a lock, statement or SQL failure that was logged.
	 */
	public enum SQLCommandResult {
		SUCCESS, SKIPPED, ERROR;
	}

	/**
	 * Cuts the id at the first underscore and lowercases it. "Rome_Center_Old" gives "rome", and
	 * "Rome" gives "rome". An id that starts with "_" has pos 0, which fails the pos > 0 test, so
	 * the whole id is lowercased. Null gives null.
	 */
	public static String getMainProgramId(String programId) {
		if (programId == null) {
			return null;
		}
		int pos = programId.indexOf('_');
		return pos > 0 ? programId.substring(0, pos).toLowerCase() : programId
				.toLowerCase();
	}

	@Override
	public String getDatabaseAsset() {
		return ("main.mgd");
	}

	@Override
	public String getDatabaseDir() {
		return (DirUtils.APPLICATION_DIR);
	}

	@Override
	public String getDatabaseFile() {
		return ("main.mgd");
	}

	/**
	 * Sets isAnyRoute on the modes row for the program's main id and language. If no row matches,
	 * nothing changes and the result is still SUCCESS. A null programId throws inside the try and
	 * returns ERROR.
	 */
	public synchronized SQLCommandResult updataProgramRoute(String programId, int languageId, boolean isAny) {
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return SQLCommandResult.ERROR;
			}
			SQLiteStatement updateRouteStatement = container.getStatement(UPDATE_ROUTE_STATEMENT);
			if (updateRouteStatement == null) {
				return SQLCommandResult.ERROR;
			}
			updateRouteStatement.clearBindings();
			updateRouteStatement.bindLong(1, isAny?1:0);
			updateRouteStatement.bindString(2, getMainProgramId(programId.toLowerCase()));
			updateRouteStatement.bindLong(3, languageId);

			updateRouteStatement.execute();
			return SQLCommandResult.SUCCESS;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Tag update failed", e);
			return SQLCommandResult.ERROR;
		} finally {
			releaseDatabaseLock();
		}
	}

	
	
	/**
	 * Applies a type definition with a version rule. A stored row with the same id and a version
	 * no higher than the incoming one is replaced, a row with a higher version is kept, and a
	 * missing row is inserted. All of this runs in one transaction.
	 */
	public synchronized SQLCommandResult addOrUpdateProgramModeTypeDefinition(
			SimpleProgramModeType programModeType) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			database.beginTransaction();
			inTransaction = true;
			// Example: stored version 3 and incoming 5 deletes the row, and the definition is then
			// inserted again. Stored 7 and incoming 5 deletes nothing, the count check below finds
			// the row, and the result is SKIPPED. Equal versions are replaced.
			boolean deleteExisting = database.delete(TABLE_MODE_TYPE_DEFINITION,
					COLUMN_ID + " = ? and " + COLUMN_VERSION + " <= ? ",
					new String[] { programModeType.getId() + "",
							programModeType.getVersion() + "" }) > 0;
			

			// From here on, deleteExisting means "insert needed". It becomes true either because
			// an older row was removed or because no row for the id exists at all.
			if (!deleteExisting) {
				SQLiteStatement existTagStatement = container
						.getStatement(EXIST_PROGRAM_TYPE_DEF_STATEMENT);
				if (existTagStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				existTagStatement.clearBindings();
				existTagStatement.bindLong(1, programModeType.getId());
				deleteExisting = existTagStatement.simpleQueryForLong() == 0;
			}

			if (deleteExisting) {
				SQLiteStatement insertTagStatement = container
						.getStatement(INSERT_PROGRAMTYPE_DEF_STATEMENT);
				insertTagStatement.clearBindings();
				insertTagStatement.bindLong(1, programModeType.getId());
				// The name column is always written as an empty string;
				// readProgramModeTypesFromDatabase selects it but does not use it.
				insertTagStatement.bindString(2, "");
				insertTagStatement.bindString(3,
						programModeType.getIconFileSource());
				insertTagStatement.bindString(4, programModeType.getTitle());
				if (programModeType.getDescription() != null) {
					insertTagStatement.bindString(5,
							programModeType.getDescription());
				} else {
					insertTagStatement.bindNull(5);
				}
				if (programModeType.getRankingMode() != null) {
					insertTagStatement.bindLong(6, programModeType
							.getRankingMode().getId());
				} else {
					insertTagStatement.bindNull(6);
				}

				if (programModeType.getSearchType() != null) {
					insertTagStatement.bindLong(7, programModeType
							.getSearchType().getId());
				} else {
					insertTagStatement.bindNull(7);
				}

				if (programModeType.getSearchText() != null) {
					insertTagStatement.bindString(8, programModeType
							.getSearchText());
				} else {
					insertTagStatement.bindNull(8);
				}

				// An order of -1 means no order and is stored as NULL.
				// readProgramModeTypesFromDatabase turns NULL back into
				// ProgramModeType.defaultOrder().
				if (programModeType.getOrder() != -1) {
					insertTagStatement.bindLong(9, programModeType.getOrder());
				} else {
					insertTagStatement.bindNull(9);
				}

				insertTagStatement.bindLong(10, programModeType.getVersion());

				insertTagStatement.executeInsert();

				ret = SQLCommandResult.SUCCESS;
			} else {
				ret = SQLCommandResult.SKIPPED;
			}

			// Also reached on SKIPPED, where nothing changed. An early return above skips this
			// line, so the finally block rolls back any delete made before it.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Program Mode Type Def update failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.isOpen()) {
				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
				// it rolls back the delete and the insert together.
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;

	}
	
	
	/**
	 * Same version rule as the type definitions, keyed by tag id and compared on ver. A lower
	 * incoming ver leaves the stored tag in place and returns SKIPPED.
	 */
	public synchronized SQLCommandResult addOrUpdateTagDefinition(
			InformationTag tag) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			database.beginTransaction();
			inTransaction = true;
			boolean deleteExisting = database.delete(TABLE_TAGS, COLUMN_ID
					+ " = ? and " + COLUMN_VER + " <= ? ", new String[] {
					tag.getId() + "", tag.getVer() + "" }) > 0;

			if (!deleteExisting) {
				SQLiteStatement existTagStatement = container
						.getStatement(EXIST_TAG_STATEMENT);
				if (existTagStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				existTagStatement.clearBindings();
				existTagStatement.bindLong(1, tag.getId());
				deleteExisting = existTagStatement.simpleQueryForLong() == 0;
			}

			if (deleteExisting) {
				SQLiteStatement insertTagStatement = container
						.getStatement(INSERT_TAG_STATEMENT);
				// Returning ERROR here after an older row was deleted rolls that delete back in
				// the finally block, so the stored tag survives.
				if (insertTagStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				insertTagStatement.clearBindings();
				insertTagStatement.bindLong(1, tag.getId());
				insertTagStatement.bindString(2, tag.getTitle());
				insertTagStatement.bindString(3, tag.getDescription());
				insertTagStatement.bindLong(4, tag.getVer());
				// The boolean flags are stored as 1 or 0; readTagsFromDatabase treats only 1 as
				// true.
				insertTagStatement.bindLong(5, tag.isGroupAccess() ? 1 : 0);
				insertTagStatement.bindLong(6, tag.isSearchAccess() ? 1 : 0);
				insertTagStatement.bindLong(7, tag.isShowOnList() ? 1 : 0);
				insertTagStatement
						.bindLong(8, tag.isShowInPlaceDetails() ? 1 : 0);
				insertTagStatement.bindLong(9, tag.isShowInPlaceSubDetails()
						? 1
						: 0);
				insertTagStatement.bindLong(10, tag.isShowOnMap() ? 1 : 0);
				insertTagStatement.bindLong(11, tag.isShowOnPicture() ? 1 : 0);
				insertTagStatement.executeInsert();

				ret = SQLCommandResult.SUCCESS;
			} else {
				ret = SQLCommandResult.SKIPPED;
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Tag update failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Same version rule as tags, keyed by location id and ver. getProgramModesManager uses it to
	 * seed the default location.
	 */
	public synchronized SQLCommandResult addOrUpdateLocationDefinition(
			MapLocationDef locationDef) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			database.beginTransaction();
			inTransaction = true;
			boolean deleteExisting = database.delete(TABLE_MAPS_LOCATION,
					COLUMN_ID + " = ? and " + COLUMN_VER + " <= ? ",
					new String[] { locationDef.getId() + "",
							locationDef.getVer() + "" }) > 0;

			if (!deleteExisting) {
				SQLiteStatement existTagStatement = container
						.getStatement(EXIST_LOCATION_STATEMENT);
				if (existTagStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				existTagStatement.clearBindings();
				existTagStatement.bindLong(1, locationDef.getId());
				deleteExisting = existTagStatement.simpleQueryForLong() == 0;
			}

			if (deleteExisting) {
				SQLiteStatement insertTagStatement = container
						.getStatement(INSERT_LOCATION_STATEMENT);
				if (insertTagStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				insertTagStatement.clearBindings();
				insertTagStatement.bindLong(1, locationDef.getId());
				insertTagStatement.bindString(2, locationDef.getTitle());
				// A null description is stored as SQL NULL rather than bound as a string.
				if (locationDef.getDescription() != null) {
					insertTagStatement.bindString(3, locationDef
							.getDescription());
				} else {
					insertTagStatement.bindNull(3);
				}
				insertTagStatement.bindString(4, locationDef.getLocation());
				insertTagStatement.bindLong(5, locationDef.getVer());
				insertTagStatement.executeInsert();

				ret = SQLCommandResult.SUCCESS;
			} else {
				ret = SQLCommandResult.SKIPPED;
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Location update failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Records a map install. In one transaction, every loadedMaps row whose place id starts with
	 * the lowercased place id is removed, and one row with the new version is inserted. For "rome"
	 * this also clears rows such as "rome_center".
	 */
	public synchronized SQLCommandResult addMap(MapDef mapDef) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			ContentValues mainValues = new ContentValues();
			mainValues.put(COLUMN_MAP_PLACE_ID, mapDef.getPlaceId()
					.toLowerCase());
			mainValues.put(COLUMN_VERSION, mapDef.getVersion());
			database.beginTransaction();
			inTransaction = true;
			// Uses LIKE with a trailing % so that the rows of sub-places sharing the prefix are
			// replaced together with the place's own row.
			database.execSQL("delete from " + TABLE_LOADED_MAPS + " where "
					+ COLUMN_MAP_PLACE_ID + " like ?",
					new Object[] { mapDef.getPlaceId().toLowerCase() + "%" });
			database.insertOrThrow(TABLE_LOADED_MAPS, null, mainValues);
			database.setTransactionSuccessful();
			ret = SQLCommandResult.SUCCESS;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Map update failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Records a loaded data packet as one loadedModes row per place id, packet type and language,
	 * with the language string turned into its database id through Language.getByStringId.
	 */
	public synchronized SQLCommandResult addPackage(DataPacketDef packetDef) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			ContentValues mainValues = new ContentValues();
			mainValues.put(COLUMN_MODE_ID, packetDef.getPlaceId()
					.toLowerCase());
			mainValues.put(COLUMN_MODE_TYPE, packetDef.getPacketType());
			mainValues.put(COLUMN_MODE_LANGUAGE, Language.getByStringId(
					packetDef.getLngId()).getId());
			mainValues.put(COLUMN_MODE_VERSION, packetDef.getVersion());
			database.beginTransaction();
			inTransaction = true;
			// Removes earlier rows for the same type and language whose mode id starts with this
			// place id, so a packet for "rome" replaces type-matching rows for "rome_center" as
			// well. Type and language are appended as numbers rather than bound.
			database.execSQL("delete from " + TABLE_LOADED_MODES + " where "
					+ COLUMN_MODE_ID + " like ? and "
					+ COLUMN_MODE_TYPE + " = " + packetDef.getPacketType()
					+ " and " + COLUMN_MODE_LANGUAGE + " = "
					+ Language.getByStringId(packetDef.getLngId()).getId(),
					new Object[] { packetDef.getPlaceId().toLowerCase() + "%" });
			database.insertOrThrow(TABLE_LOADED_MODES, null, mainValues);
			database.setTransactionSuccessful();
			ret = SQLCommandResult.SUCCESS;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Package add failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Inserts or updates the program's modes row for its (id, language) pair. If the program has
	 * polygon points, it also stores them. orgId is the source id saved with each polygon point
	 * and matched by prefix when older points are deleted.
	 */
	public synchronized SQLCommandResult addOrUpdateToDatabase(Program program,
			String orgId, String des) {
		SQLiteDatabase database = null;
		SQLCommandResult ret;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			database = container.getDatabase();
			ContentValues mainValues = new ContentValues();
			mainValues.put(COLUMN_MODE_ID, program.getId());
			mainValues.put(COLUMN_MODE_IMAGE, program.getImageSource());
			mainValues.put(COLUMN_MODE_TITLE, program.getTitle());
			mainValues.put(COLUMN_MODE_LANGUAGE, program.getLanguageId());
			mainValues.put(COLUMN_CENTER_LAT, program.getCenterLat());
			mainValues.put(COLUMN_CENTER_LON, program.getCenterLon());
			// A null des leaves the description out of the values. An update then keeps the stored
			// description, and an insert gets the column default.
			if (des != null) {
				mainValues.put(COLUMN_DESCRIPTION, des);
			}
			mainValues.put(COLUMN_MAIN_MODE_TYPE, program.getProgramType().getId());
			mainValues.put(COLUMN_MAP_TYPE, program.isOnLineMapRecommended()? 1:0);
			// The route flag is only ever set to 1 here. Clearing it is left to
			// updataProgramRoute, which removeProgramMode calls for sightseeing modes.
			if (program.hasRoute()) {
				mainValues.put(COLUMN_MODE_IS_ANY_ROUTE, 1);
			}
			if (program.getLocationDetails().getPolygoneColor() != null) {
				mainValues.put(COLUMN_MODE_COLOR, program.getLocationDetails()
						.getPolygoneColor());
			}
			database.beginTransaction();

			inTransaction = true;
			SQLiteStatement existModeStatement = container
					.getStatement(EXIST_MODE_STATEMENT);
			if (existModeStatement == null) {
				ret = SQLCommandResult.ERROR;
				return ret;
			}
			existModeStatement.clearBindings();
			existModeStatement.bindString(1, program.getId());
			existModeStatement.bindLong(2, program.getLanguageId());
			// A row already exists, so it is updated. When the program carries no polygon color,
			// the stored color is read back and written again with the update.
			if (existModeStatement.simpleQueryForLong() > 0) {
				if (program.getLocationDetails().getPolygoneColor() == null) {
					SQLiteStatement getPolygonColorStatement = container
							.getStatement(GET_POLYGON_COLOR_STATEMENT);
					if (getPolygonColorStatement == null) {
						ret = SQLCommandResult.ERROR;
						return ret;
					}
					getPolygonColorStatement.bindString(1, program.getId());
					getPolygonColorStatement.bindLong(2, program
							.getLanguageId());
					mainValues.put(COLUMN_MODE_COLOR,
							getPolygonColorStatement.simpleQueryForLong());
				}
				database.update(TABLE_MODES, mainValues, COLUMN_MODE_ID
						+ " = ? and " + COLUMN_MODE_LANGUAGE + " = ?",
						new String[] { program.getId(),
								Integer.toString(program.getLanguageId()) });
			} else {
				database.insertOrThrow(TABLE_MODES, null, mainValues);
			}

			// Polygons are touched only if the program brings at least one point. An empty or null
			// list leaves the stored polygon rows as they are.
			if (program.getLocationDetails().getPolygonsPair() != null
					&& program.getLocationDetails().getPolygonsPair().size() > 0) {
				// Deletes the points for this id and language from the same source prefix whose
				// ver is no higher than the incoming polygon ver. Newer points from that source
				// remain.
				database
						.delete(
								TABLE_POLYGONS,
								COLUMN_MODE_ID
										+ "=? and "
										+ COLUMN_MODE_LANGUAGE
										+ "=? and "
										+ COLUMN_VER
										+ " <= ? and "
										+ COLUMN_SOURCE_MODE_ID + " like ?",
								new String[] { program.getId().toLowerCase(),
										program.getLanguageId() + "",
										program.getLocationDetails()
												.getPolygonVer() + "",
										orgId.toLowerCase() + "%" });
				// update polygons
				SQLiteStatement existPloygonStatement = container
						.getStatement(EXIST_POLYGON_STATEMENT);
				if (existPloygonStatement == null) {
					ret = SQLCommandResult.ERROR;
					return ret;
				}
				existPloygonStatement.clearBindings();
				existPloygonStatement.bindString(1, getMainProgramId(program
						.getId()));
				existPloygonStatement.bindLong(2, program.getLanguageId());
				// Points are inserted only when no rows remain for the main program id and
				// language. If any survived the delete above, the incoming points are not written.
				if (existPloygonStatement.simpleQueryForLong() == 0) {
					for (Pair<Integer, WgsPoint> polygon : program
							.getLocationDetails().getPolygonsPair()) {
						ContentValues modeValues = new ContentValues();
						modeValues.put(COLUMN_MODE_ID, getMainProgramId(program
								.getId()).toLowerCase());
						modeValues.put(COLUMN_MODE_LANGUAGE, program
								.getLanguageId());
						// Each point keeps its position index from the pair's first value.
						// getProgramFromDatabase regroups the points per program when it reads
						// them back.
						modeValues.put(COLUMN_POLYGON_ID, polygon.first);
						modeValues.put(COLUMN_POLYGON_LAT, MapUtils
								.getLat(polygon.second));
						modeValues.put(COLUMN_POLYGON_LON, MapUtils
								.getLon(polygon.second));
						modeValues.put(COLUMN_VER, program
								.getLocationDetails().getPolygonVer());
						modeValues.put(COLUMN_SOURCE_MODE_ID, orgId.toLowerCase());
						database.insertOrThrow(TABLE_POLYGONS, null, modeValues);
					}
				}
			}

			database.setTransactionSuccessful();
			ret = SQLCommandResult.SUCCESS;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "program add/update failed", e);
			ret = SQLCommandResult.ERROR;
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Deletes a program's rows and files on a background task. Because the ProgressDialog and
	 * AsyncTask are created here, the caller must be on the UI thread. onFinish may be null.
	 */
	public synchronized void removeProgram(final Program program,
			final Action onFinish, final Context context) {
		final ProgressDialog progressDialogDelete = new ProgressDialog(context);
		progressDialogDelete.setTitle(R.string.package_delete_title);
		progressDialogDelete.setIndeterminate(true);
		progressDialogDelete.setCancelable(false);
		progressDialogDelete.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogDelete.setMessage(context
				.getString(R.string.package_delete_in_progress));
		progressDialogDelete.show();
		// If the program being removed is the active place mode, the app switches to the
		// map-and-favorite mode before any data disappears.
		if (mobiTripContext.getActivePlaceMode() != null
				&& mobiTripContext.getActivePlaceMode().getProgramId()
						.equalsIgnoreCase(program.getId())) {
			mobiTripContext.fireAction(
					MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE,
					ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext,
							context));
		}

		AsyncTask<Program, Boolean, Void> removalTask = new AsyncTask<Program, Boolean, Void>() {

			protected Void doInBackground(Program... args) {
				// The wake lock is taken before the work and released in finally, so the deletion
				// continues while the device would otherwise sleep.
				PowerManager.WakeLock wl = AppUtils.getAppLoc(context);
				wl.acquire();
				MapsStructure.removeCacheFile();
				SQLiteDatabase database = null;
				boolean inTransaction = false;
				try {
					DatabaseContainer container = getDatabaseAndLock();
					if (container == null) {
						return null;
					}
					database = container.getDatabase();
					Program program = args[0];

					File cache = new File(DirUtils.SERVER_CACHE_FILE);

					cache.delete();
					inTransaction = true;
					database.beginTransaction();
					// Removes the modes and loadedModes rows whose id starts with the program id
					// in this language. Polygon rows are deleted by exact lowercase id in every
					// language.
					database.execSQL("delete from " + TABLE_MODES + " where "
							+ COLUMN_MODE_ID + " like ?"
							+ " and " + COLUMN_MODE_LANGUAGE + " =  "
							+ program.getLanguageId(),
							new Object[] { program.getId() + "%" });
					database.execSQL("delete from " + TABLE_LOADED_MODES
							+ " where " + COLUMN_MODE_ID + " like ? and "
							+ COLUMN_MODE_LANGUAGE + " =  "
							+ program.getLanguageId(),
							new Object[] { program.getId() + "%" });
					database.execSQL("delete from " + TABLE_POLYGONS + " where "
							+ COLUMN_MODE_ID + " = ?",
							new Object[] { program.getId().toLowerCase() });
					File internalProgramDir = new File(AppUtils
							.getProgramPath(
									DirUtils.APPLICATION_POINTS_DIR_LOCATED,
									program.getId(), program.getLanguageId()));
					// The maximum is set to the directory's file count before removeDirectory
					// runs, because removeDirectory receives the dialog and advances it as it
					// deletes files.
					progressDialogDelete.setMax(AppUtils
							.countFilesNumber(internalProgramDir));
					progressDialogDelete.setProgress(0);
					// Each mode type has its own .mgd database file, which is named through
					// program.getDatabaseName.
					for (int modeId : program.getModeTypeIds()) {
						File db = new File(
								DirUtils.APPLICATION_DATABASE_MODE_DIR,
								program.getDatabaseName(modeId) + ".mgd");
						db.delete();
					}
					// true switches the bar to determinate for the file deletion. The call without
					// arguments below switches it back to indeterminate.
					publishProgress(true);
					AppUtils.removeDirectory(internalProgramDir, true, false,
							progressDialogDelete);
					// Rows are committed only after the files have been removed. File deletions
					// are not part of the transaction, so an exception rolls back only the rows.
					database.setTransactionSuccessful();
					publishProgress();
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "remove program failed", e);
				} finally {
					if (database != null && database.isOpen()
							&& inTransaction && database.inTransaction()) {
						database.endTransaction();
					}
					releaseDatabaseLock();
					wl.release();
				}
				return null;
			}

			// An empty or missing argument, or false, makes the bar indeterminate; only true makes
			// it determinate.
			protected void onProgressUpdate(Boolean... arg0) {
				if (arg0 == null || arg0.length < 1) {
					progressDialogDelete.setIndeterminate(true);
				} else if (arg0[0].booleanValue()) {
					progressDialogDelete.setIndeterminate(false);
				} else {
					progressDialogDelete.setIndeterminate(true);
				}
			}

			// Runs on the UI thread after the background work, including when it failed or
			// returned early.
			protected void onPostExecute(Void result) {
				progressDialogDelete.dismiss();
				if (onFinish != null) {
					onFinish.doIt();
				}

			}
		};

		removalTask.execute(program);

	}

	/**
	 * Clears every installed program in a background task. Rows in modes, loadedModes and polygons
	 * are deleted, and so are the point and mode-database directories. Loaded maps, tags, type
	 * definitions and map locations stay.
	 */
	public synchronized void removeAllPrograms(final Action onFinish,
			final Context context) {
		final ProgressDialog progressDialogDelete = new ProgressDialog(context);
		progressDialogDelete.setTitle(R.string.package_delete_title);
		progressDialogDelete.setIndeterminate(true);
		progressDialogDelete.setCancelable(false);
		progressDialogDelete.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogDelete.setMessage(context
				.getString(R.string.package_delete_in_progress));
		progressDialogDelete.show();
		// Fired before the deletion in every case, because every program, the active one included,
		// is about to be removed.
		mobiTripContext.fireAction(
				MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE,
				ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext,
						context));
		AsyncTask<Program, Boolean, Void> removalTask = new AsyncTask<Program, Boolean, Void>() {

			protected Void doInBackground(Program... args) {
				PowerManager.WakeLock wl = AppUtils.getAppLoc(context);
				wl.acquire();
				SQLiteDatabase database = null;
				boolean inTransaction = false;
				try {
					// The caches are cleared before the lock is taken, so they are gone even when
					// the database cannot be opened.
					MapsStructure.removeCacheFile();
					File cache = new File(DirUtils.SERVER_CACHE_FILE);
					cache.delete();
					mobiTripContext.getServerDataStorage().clearCache();
					DatabaseContainer container = getDatabaseAndLock();
					if (container == null) {
						return null;
					}
					database = container.getDatabase();
					inTransaction = true;
					database.beginTransaction();
					database.execSQL("delete from " + TABLE_MODES);
					database.execSQL("delete from " + TABLE_LOADED_MODES);
					database.execSQL("delete from " + TABLE_POLYGONS);
					publishProgress(true);
					AppUtils.removeDirectory(new File(
							DirUtils.APPLICATION_POINTS_DIR), true, false,
							progressDialogDelete);
					AppUtils.removeDirectory(new File(
							DirUtils.APPLICATION_DATABASE_MODE_DIR), true,
							false, progressDialogDelete);
					database.setTransactionSuccessful();
					publishProgress();
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "remove program failed", e);
				} finally {
					if (database != null && database.isOpen()
							&& inTransaction && database.inTransaction()) {
						database.endTransaction();
					}
					releaseDatabaseLock();
					wl.release();
				}
				return null;
			}

			protected void onProgressUpdate(Boolean... arg0) {
				if (arg0 == null || arg0.length < 1) {
					progressDialogDelete.setIndeterminate(true);
				} else if (arg0[0].booleanValue()) {
					progressDialogDelete.setIndeterminate(false);
				} else {
					progressDialogDelete.setIndeterminate(true);
				}
			}

			protected void onPostExecute(Void result) {
				progressDialogDelete.dismiss();
				if (onFinish != null) {
					onFinish.doIt();
				}

			}
		};

		// Started without arguments because doInBackground here does not read args.
		removalTask.execute();
	}

	/**
	 * Deletes on the calling thread only the loadedModes rows for one mode type and language whose
	 * id starts with the program id. Program rows, polygons and files are not touched.
	 */
	public synchronized void removeSimpleProgramModeFromDB(
			SimpleProgramMode simpleProgramMode) {
		SQLiteDatabase database = null;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return;
			}
			database = container.getDatabase();
			inTransaction = true;
			database.beginTransaction();
			database.execSQL("delete from " + TABLE_LOADED_MODES + " where "
					+ COLUMN_MODE_ID + " like ? and "
					+ COLUMN_MODE_LANGUAGE + " = "
					+ simpleProgramMode.getLanguageId() + " and "
					+ COLUMN_MODE_TYPE + " = "
					+ simpleProgramMode.getPlaceModeId(),
					new Object[] { simpleProgramMode.getProgramId() + "%" });
			database.setTransactionSuccessful();

		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "remove program failed", e);
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}

	}

	/**
	 * Removes one mode type from a program. If it is the program's only mode, the call falls back
	 * to removeProgram, which deletes the whole program.
	 */
	public synchronized void removeProgramMode(final Program program,
			final int modeId, final Action onFinish, final Context context) {
		final SimpleProgramMode programMode = new SimpleProgramMode(
				program.getId(), modeId, program.getLanguageId());
		final ProgressDialog progressDialogDelete = new ProgressDialog(context);
		progressDialogDelete.setTitle(R.string.package_delete_title);
		progressDialogDelete.setIndeterminate(true);
		progressDialogDelete.setCancelable(false);
		progressDialogDelete.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogDelete.setMessage(context
				.getString(R.string.package_delete_in_progress));
		progressDialogDelete.show();
		// A SimpleProgramMode with the same id, mode and language is compared with the active
		// mode; on a match, the app switches to the map program before the deletion.
		if (Objects.eq(programMode, mobiTripContext.getActivePlaceMode())) {
			mobiTripContext
					.fireAction(MobiTripContext.SWITCH_TO_MAP_PROGRAM);
		}
		AsyncTask<Void, Boolean, Void> removalTask = new AsyncTask<Void, Boolean, Void>() {

			protected Void doInBackground(Void... args) {
				PowerManager.WakeLock wl = AppUtils.getAppLoc(context);
				wl.acquire();
				SQLiteDatabase database = null;
				boolean inTransaction = false;
				try {
					DatabaseContainer container = getDatabaseAndLock();
					if (container == null) {
						return null;
					}
					database = container.getDatabase();
					File cache = new File(DirUtils.SERVER_CACHE_FILE);
					cache.delete();
					inTransaction = true;
					database.beginTransaction();
					database.execSQL("delete from " + TABLE_LOADED_MODES
							+ " where " + COLUMN_MODE_ID + " like ? and "
							+ COLUMN_MODE_LANGUAGE + " = "
							+ program.getLanguageId() + " and "
							+ COLUMN_MODE_TYPE + " = " + modeId,
							new Object[] { program.getId() + "%" });
					// Removing the sightseeing mode also clears the program's route flag through
					// updataProgramRoute.
					if (modeId == ProgramModeType.SIGHTSEEING.getId()) {
						updataProgramRoute(program.getId(),
								program.getLanguageId(), false);
					}
					File internalProgramDir = new File(
							AppUtils
									.getProgramModePath(
											DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED,
											programMode));
					progressDialogDelete.setMax(AppUtils
							.countFilesNumber(internalProgramDir));
					progressDialogDelete.setProgress(0);
					publishProgress(true);
					AppUtils.removeDirectory(internalProgramDir, true, false,
							progressDialogDelete);
					File db = new File(
							DirUtils.APPLICATION_DATABASE_MODE_DIR,
							program.getDatabaseName(modeId) + ".mgd");
					db.delete();
					// reloads the program cache from the database
					for (Program pr : getProgramFromDatabase()) {
						if (pr.equals(program)) {
							break;
						}
					}
					database.setTransactionSuccessful();
					publishProgress();
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "remove program mode failed", e);
				} finally {
					if (database != null && database.isOpen()
							&& inTransaction && database.inTransaction()) {
						database.endTransaction();
					}
					releaseDatabaseLock();
					wl.release();
				}
				return null;
			}

			protected void onProgressUpdate(Boolean... arg0) {
				if (arg0 == null || arg0.length < 1) {
					progressDialogDelete.setIndeterminate(true);
				} else if (arg0[0].booleanValue()) {
					progressDialogDelete.setIndeterminate(false);
				} else {
					progressDialogDelete.setIndeterminate(true);
				}

			}

			protected void onPostExecute(Void result) {
				progressDialogDelete.dismiss();
				onFinish.doIt();
			}
		};

		// The program is looked up again in a fresh database read, matched by id (ignoring case)
		// and language. If it is not found, or it lacks modeId, nothing is started. The mode count
		// is taken from the argument, so with modes {1,3} and modeId 3 only mode 3 is removed.
		for (Program pr : getProgramFromDatabase()) {
			if (!program.getId().equalsIgnoreCase(pr.getId())
					|| program.getLanguageId() != pr.getLanguageId()) {
				continue;
			}
			if (program.getModeTypeIds().contains(modeId)) {
				if (program.getModeTypeIds().size() > 1) {
					removalTask.execute();
				} else {
					removeProgram(program, onFinish, context);
				}
			}
			break;
		}
	}

	/**
	 * Deletes the loadedMaps row whose place id equals the given one exactly. Unlike addMap, there
	 * is no prefix match and no lowercasing.
	 */
	public synchronized void removeMap(MapDef mapDef) {
		SQLiteDatabase database = null;
		boolean inTransaction = false;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return;
			}
			database = container.getDatabase();
			inTransaction = true;
			database.beginTransaction();
			database.delete(TABLE_LOADED_MAPS, COLUMN_MAP_PLACE_ID + " = ?",
					new String[] { mapDef.getPlaceId() });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "remove map failed", e);
		} finally {
			if (database != null && database.isOpen() && inTransaction
					&& database.inTransaction()) {
				database.endTransaction();
			}
			releaseDatabaseLock();
		}
	}

	/**
	 * Removes a program's map records and files on a background task. The progress bar advances by
	 * one for each file in listOfFiles. onFinish is called unconditionally, so it must not be
	 * null.
	 */
	public synchronized void removeProgramMapFiles(final Program program,
			final Collection<File> listOfFiles, final Action onFinish,
			final boolean showProgressDialog, final Context context) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		if (showProgressDialog) {
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context
					.getString(R.string.data_map_uninstall_in_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(listOfFiles.size());
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		AsyncTask<Void, Integer, Void> removalTask = new AsyncTask<Void, Integer, Void>() {

			protected Void doInBackground(Void... args) {
				SQLiteDatabase database = null;
				boolean inTransaction = false;
				try {
					DatabaseContainer container = getDatabaseAndLock();
					if (container == null) {
						return null;
					}
					database = container.getDatabase();
					inTransaction = true;
					// Deletes both the full map row and the light map row, keyed by the main
					// program id and that id plus the lowercased LIGHT_POSTFIX. These are the two
					// ids existMap checks.
					database.delete(TABLE_LOADED_MAPS, COLUMN_MAP_PLACE_ID
							+ " = ?", new String[] { getMainProgramId(program.getId()) });
					database.delete(TABLE_LOADED_MAPS, COLUMN_MAP_PLACE_ID + " = ?", new String[] {
							getMainProgramId(program.getId()) + MapDefWrapper.LIGHT_POSTFIX.toLowerCase() });
					mobiTripContext
							.getSharedPreferences()
							.edit()
							.remove("KEY_MAP_SOURCE_ZIP").commit();
					mobiTripContext.fireAction(MobiTripContext.MAP_REMOVED);
					MapsStructure.removeCacheFile();
					// After each file is removed, its parent directory is deleted as well if that
					// left it empty. Only one level is cleaned up.
					for (File fileToRemove : listOfFiles) {
						fileToRemove.delete();
						File parentDir = fileToRemove.getParentFile();
						if (parentDir != null && parentDir.isDirectory() 
								&& parentDir.list().length == 0) {
								parentDir.delete();
						}
						publishProgress(1);
					}
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "remove map failed", e);
				} finally {
					if (database != null && database.isOpen()
							&& inTransaction && database.inTransaction()) {
						database.endTransaction();
					}
					releaseDatabaseLock();
				}
				return null;
			}

			protected void onProgressUpdate(Integer... arg0) {
				if (showProgressDialog) {
					progressDialog.incrementProgressBy(1);
				}
			}

			protected void onPostExecute(Void result) {
				if (showProgressDialog) {
					progressDialog.dismiss();
				}
				onFinish.doIt();
			}
		};

		removalTask.execute();
	}

	/**
	 * Removes every loadedMaps row, the stored map-location and cache directories, and the map
	 * source preference, then fires MAP_REMOVED. onFinish must not be null.
	 */
	public synchronized void removeAllMaps(final Action onFinish,
			final Context context) {
		final ProgressDialog progressDialog = UiUtils.getProgressDialog(
				context, R.string.map_remove_all_title);
		progressDialog.show();
		AsyncTask<Void, Void, Void> removalTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... args) {
				SQLiteDatabase database = null;
				boolean inTransaction = false;
				try {
					DatabaseContainer container = getDatabaseAndLock();
					if (container == null) {
						return null;
					}
					database = container.getDatabase();
					inTransaction = true;
					database.delete(TABLE_LOADED_MAPS, null, new String[] {});
					mobiTripContext
							.getSharedPreferences()
							.edit()
							.remove("KEY_MAP_SOURCE_ZIP").commit();
					AppUtils.removeDirectory(new File(
							DirUtils.APPLICATION_STORED_MAP_LOCATIONS), false);
					AppUtils.removeDirectory(
							new File(DirUtils.CACHE_PATH), false);
					mobiTripContext.fireAction(MobiTripContext.MAP_REMOVED);
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "remove map failed", e);
				} finally {
					if (database != null && database.isOpen()
							&& inTransaction && database.inTransaction()) {
						database.endTransaction();
					}
					releaseDatabaseLock();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				onFinish.doIt();
			}
		};

		removalTask.execute();
	}

	/**
	 * Wipes all installed data in the background. closeAll runs first, then the main database and
	 * the data directories are deleted. After that, the server cache file, the loader cache and
	 * the server data storage cache are cleared, and INSTALL_PROCESS_FINISHED is fired from the
	 * background thread.
	 */
	public synchronized void removeAll(final LoaderManager urlLoadingManager,
			final Action onFinish, final Context context) {
		final ProgressDialog progressDialog = UiUtils.getProgressDialog(
				context, R.string.package_remove_all);
		progressDialog.show();
		AsyncTask<Void, Void, Void> removalTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... args) {
				closeAll();
				removeAllFiles();
				File cache = new File(DirUtils.SERVER_CACHE_FILE);
				cache.delete();
				urlLoadingManager.clearCache();
				mobiTripContext.getServerDataStorage().clearCache();
				mobiTripContext.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
				return null;
			}

			protected void onPostExecute(Void result) {
				progressDialog.hide();
				if (onFinish != null) {
					onFinish.doIt();
				}
			}
		};

		removalTask.execute();
	}

	/**
	 * Reads every stored type definition into a ProgramModeType. If an exception occurs, the rows
	 * built before it are still returned. If the database cannot be locked, the list is empty.
	 */
	public synchronized List<ProgramModeType> readProgramModeTypesFromDatabase() {
		List<ProgramModeType> ret = new ArrayList<ProgramModeType>();
		Cursor selectStatement = null;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return ret;
			}
			SQLiteDatabase database = container.getDatabase();
			selectStatement = database
					.rawQuery("select "
							+ COLUMN_ID + "," + COLUMN_NAME + ","
							+ COLUMN_IMAGE_SOURCE_FILE_NAME + "," + COLUMN_TITLE + ","
							+ COLUMN_DESCRIPTION + "," + COLUMN_RANKING_MODE_ID + ","
							+ COLUMN_RANKING_FILTER_TYPE_ID + "," + COLUMN_SEARCH_TEXT
							 + ","
							+ COLUMN_ORDER + "," + COLUMN_VERSION
							+ " from "+ TABLE_MODE_TYPE_DEFINITION, new String[]{});
			selectStatement.moveToFirst();
			while (!selectStatement.isAfterLast()) {
				// Column indexes follow the select list: 0 id, 2 image file, 3 title, 4
				// description, 5 ranking, 6 filter type, 7 search text, 8 order, 9 version. Column
				// 1, the name, is not used. NULL ranking and filter values become null.
				ProgramModeType programModeType = new ProgramModeType(
						selectStatement.getInt(0), selectStatement.getString(2),
						selectStatement.getString(3), selectStatement
								.getString(4), (selectStatement.isNull(5)
								? null
								: RankingMode.getById(selectStatement
										.getInt(5))),
						selectStatement.isNull(6)
								? null
								: RankingFilterType.getById(selectStatement
										.getInt(6)), selectStatement
								.getString(7),
						(selectStatement.isNull(8)
								? ProgramModeType.defaultOrder()
								: selectStatement.getInt(8)), selectStatement
								.getInt(9), context);
				ret.add(programModeType);
				selectStatement.moveToNext();
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "ProgramModeType definition loading failed", e);
		} finally {
			if (selectStatement != null) {
				selectStatement.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}
	
	/**
	 * Reads all map locations and also replaces the mapLocations cache with them. When the
	 * container is null, the early return skips the cache update. After an exception, the cache
	 * holds the rows read so far.
	 */
	public synchronized List<MapLocationDef> readMapsLocationFromDatabase() {
		List<MapLocationDef> ret = new ArrayList<MapLocationDef>();
		Cursor selectStatement = null;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return ret;
			}
			SQLiteDatabase database = container.getDatabase();
			selectStatement = database
					.rawQuery(
							"select " + COLUMN_ID + "," + COLUMN_TITLE + ","
									+ COLUMN_DESCRIPTION + "," + COLUMN_LOCATION
									+ "," + COLUMN_VER + " from "
									+ TABLE_MAPS_LOCATION, new String[]{});
			selectStatement.moveToFirst();
			while (!selectStatement.isAfterLast()) {
				MapLocationDef mapLocation = new MapLocationDef(
						selectStatement.getInt(0), selectStatement.getString(1),
						selectStatement.getString(2),
						selectStatement.getString(3),
						selectStatement.getInt(4));
				ret.add(mapLocation);
				selectStatement.moveToNext();
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Map location loading failed", e);
		} finally {
			if (selectStatement != null) {
				selectStatement.close();
			}
			releaseDatabaseLock();
		}
		mapLocations.clear();
		mapLocations.addAll(ret);
		return ret;
	}

	/**
	 * Builds one InformationTag per row of the tags table. The seven flags are passed to setState
	 * in select order, and each one is true only when its stored value is 1.
	 */
	private synchronized Set<InformationTag> readTagsFromDatabase() {
		Set<InformationTag> ret = new HashSet<InformationTag>();
		Cursor selectStatement = null;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return ret;
			}
			SQLiteDatabase database = container.getDatabase();
			selectStatement = database
					.rawQuery(
							"select "
									+ COLUMN_ID
									+ ","
									+ COLUMN_LABEL
									+ ","
									+ COLUMN_DESCRIPTION
									+ ","
									+ COLUMN_VER
									+ ","
									+ COLUMN_GROUP_ACCESS
									+ ","
									+ COLUMN_SEARCH_ACCESS
									+ ","
									+ COLUMN_SHOW_ON_LIST
									+ ","
									+ COLUMN_SHOW_IN_PLACE_DETAILS
									+ ","
									+ COLUMN_SHOW_IN_PLACE_SUNDETAILS
									+ ","
									+ COLUMN_SHOW_ON_MAP
									+ ","
									+ COLUMN_SHOW_ON_PICTURE
									+ " from "
									+ TABLE_TAGS, new String[] {});
			selectStatement.moveToFirst();
			while (!selectStatement.isAfterLast()) {
				int id = selectStatement.getInt(0);
				String label = selectStatement.getString(1);
				String description = selectStatement.getString(2);
				int ver = selectStatement.getInt(3);
				InformationTag tag = new InformationTag(id, label, description,
						ver);
				tag.setState(selectStatement.getInt(4) == 1,
						selectStatement.getInt(5) == 1,
						selectStatement.getInt(6) == 1,
						selectStatement.getInt(7) == 1,
						selectStatement.getInt(8) == 1,
						selectStatement.getInt(9) == 1,
						selectStatement.getInt(10) == 1

				);
				ret.add(tag);
				selectStatement.moveToNext();
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Tag definition loading failed", e);
		} finally {
			if (selectStatement != null) {
				selectStatement.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Number of rows in loadedMaps; 0 when the lock, the statement or the query fails.
	 */
	public synchronized int getMapNumber() {
		int ret = 0;
		SQLiteStatement existAnyMapStatement = null;
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return ret;
			}
			existAnyMapStatement = container
					.getStatement(EXIST_ANY_MAP_STATEMENT);
			if (existAnyMapStatement == null) {
				return ret;
			}
			ret = (int) existAnyMapStatement.simpleQueryForLong();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Map number check failed", e);
		} finally {
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Rebuilds the modes cache from a fresh program read. Each program gets one ProgramMode per
	 * loaded mode type plus its own map-and-favorite mode. The global quick map mode goes into the
	 * cache but not into the returned map, which is ordered by ProgramComparator.
	 */
	public synchronized Map<Program, List<ProgramMode>> rebuildProgramsAndModesFromDatabase() {
		clearModesCache();
		Map<Program, List<ProgramMode>> ret = new TreeMap<Program, List<ProgramMode>>(new ProgramComparator());
		for (Program program : getProgramFromDatabase()) {
			List<ProgramMode> programModes = new ArrayList<ProgramMode>();
			ret.put(program, programModes);
			for (Integer modeTypeId : program.getModeTypeIds()) {
				ProgramMode programMode = new ProgramMode(program.getId(),
						program.getTitle(), program.getDrawable(), modeTypeId,
						program.getLanguageId(), program
								.getLocationDetails(), 
								program.getProgramType());
				addPlaceModeToCache(programMode);
				programModes.add(programMode);
				// A program with neither a polygon nor a bounding box gets its location details
				// from the mode's PlaceDAO. Any failure there is logged and the rebuild goes on.
				if (!program.getLocationDetails().isPolygonDefined()
						&& program.getLocationDetails().getBox() == null) {
					try {
					PlaceDAO dao = PlaceDAO.getAndOpen(mobiTripContext, 
							program.getSimpleProgramMode(modeTypeId), context);
					dao.updateLocationDetails(program.getLocationDetails());
					dao.closeDb();
					} catch (Throwable t){
						MTLog.e(AppUtils.getTag(this), "Can not update location details for legacy program");
					}
				}
			}
			ProgramMode localMapMode = new ProgramMode(program.getId(), program.getTitle(),
					program.getDrawable(), ProgramModeType.MAP_AND_FAVORITE.getId(), program.getLanguageId(),
					program.getLocationDetails(), program.getProgramType());
			addPlaceModeToCache(localMapMode);
			programModes.add(localMapMode);
		}

		ProgramMode quickMapMode = ProgramMode.getMapAndFaviroteProgramMode(
				mobiTripContext, context);
		addPlaceModeToCache(quickMapMode);
		return ret;
	}

	/**
	 * Refills the programs cache in three passes. modes rows become programs, loadedModes rows
	 * become their packet definitions, and polygons rows become their points. Child rows are
	 * matched through the main program id plus the language, and rows without a program are
	 * ignored. The result is sorted by ProgramComparator.
	 */
	public synchronized List<Program> getProgramFromDatabase() {
		programs.clear();
		SQLiteDatabase database = null;
		Cursor cursorMain = null;
		Cursor cursorTypes = null;
		Cursor cursorPolygons = null;
		
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				List<Program> ret = new ArrayList<Program>();
				return ret;
			}
			database = container.getDatabase();
			cursorMain = database.query(TABLE_MODES, new String[] {
					COLUMN_MODE_ID, COLUMN_MODE_IMAGE, COLUMN_MODE_TITLE,
					COLUMN_MODE_LANGUAGE, COLUMN_CENTER_LAT, COLUMN_CENTER_LON, 
					COLUMN_MODE_COLOR,
					COLUMN_MAIN_MODE_TYPE, COLUMN_MAP_TYPE, COLUMN_DESCRIPTION, COLUMN_MODE_IS_ANY_ROUTE }, null,
					null, null, null, COLUMN_MODE_ID);
			cursorMain.moveToFirst();
			while (!cursorMain.isAfterLast()) {
				String programId = cursorMain.getString(0);
				String image = cursorMain.getString(1);
				String title = cursorMain.getString(2);
				String description = cursorMain.getString(9);
				int languageId = cursorMain.getInt(3);
				Long centerLat = null;
				if (!cursorMain.isNull(4)){
					centerLat = cursorMain.getLong(4);
				}
				Long centerLon = null;
				if (!cursorMain.isNull(5)){
					centerLon = cursorMain.getLong((5));
				}
				// existMap is called for each row, so every program's map state comes from its own
				// query on loadedMaps.
				Program pl = new Program(programId, languageId, title, description, 
						centerLat, centerLon,  existMap(programId), image);
				if (!cursorMain.isNull(6)){
					int color = cursorMain.getInt(6);
					pl.getLocationDetails().setPolygoneColor(color);
				}
				pl.setAnyRoute(cursorMain.getInt(10) == 1);
				pl.setProgramType(ProgramType.getProgramType(cursorMain.getInt(7)));
				pl.setOnLineMapRecommended(cursorMain.getInt(8) == 1);
				// The key uses the id exactly as it is stored in the modes table, while
				// getProgramFromCache lowercases the id it looks up.
				programs.put(programId + languageId, pl);
				cursorMain.moveToNext();
			}
			cursorTypes = database.query(TABLE_LOADED_MODES, new String[] {
					COLUMN_MODE_ID, COLUMN_MODE_TYPE, COLUMN_MODE_LANGUAGE, COLUMN_MODE_VERSION }, null,
					null, null, null, COLUMN_MODE_ID);
			cursorTypes.moveToFirst();
			while (!cursorTypes.isAfterLast()) {
				String modeId = cursorTypes.getString(0);
				int modeTypeId = cursorTypes.getInt(1);
				int languageId = cursorTypes.getInt(2);
				String ver = cursorTypes.getString(3);
				// A packet row for "rome_center" in language 2 attaches to the program stored
				// under "rome2", because getMainProgramId cuts the id at the first underscore.
				Program pl = programs.get(getMainProgramId(modeId) + languageId);
				if (pl != null) {
					pl.addMode(new PacketDef(Language.getByDbId(languageId)
							.getStringId(), modeTypeId, modeId, ver));
				}
				cursorTypes.moveToNext();
			}
			cursorPolygons = database.query(TABLE_POLYGONS, new String[] {
					COLUMN_MODE_ID, COLUMN_MODE_LANGUAGE, COLUMN_POLYGON_ID, COLUMN_POLYGON_LAT, COLUMN_POLYGON_LON, COLUMN_VER ,COLUMN_SOURCE_MODE_ID}, null,
					null, null, null, COLUMN_MODE_ID);
			Map<Program, List<Pair<Integer, WgsPoint>>> polygonsMap = new HashMap<Program, List<Pair<Integer,WgsPoint>>>();
			cursorPolygons.moveToFirst();
			while (!cursorPolygons.isAfterLast()) {
				String modeId = cursorPolygons.getString(0);
				int languageId = cursorPolygons.getInt(1);
				int polygonId = cursorPolygons.getInt(2);
				long polygonLat = cursorPolygons.getInt(3);
				long polygonLon = cursorPolygons.getInt(4);
				// As in the loaded-modes loop, polygon rows whose program is not in TABLE_MODES are
				// skipped. Polygons are stored under the main program id (see
				// addOrUpdateToDatabase).
				Program pl = programs.get(getMainProgramId(modeId) + languageId);
				if (pl == null) {
					cursorPolygons.moveToNext();
					continue;
				}
				// Each point row overwrites the program's polygon version, so the version of the
				// last row read for that program is the one kept.
				pl.getLocationDetails().setPolygonVer(cursorPolygons.getInt(5));
				List<Pair<Integer, WgsPoint>> polygonsList = polygonsMap.get(pl);
				if (polygonsList == null) {
					polygonsList = new ArrayList<Pair<Integer,WgsPoint>>();
					polygonsMap.put(pl, polygonsList);
				}
				polygonsList.add(new Pair<Integer, WgsPoint>(polygonId,  MapUtils.getWgsPoint(polygonLat, polygonLon)));
				cursorPolygons.moveToNext();
			}
			// The points are added once per program after all rows have been grouped, not one row
			// at a time.
			for (Program program: polygonsMap.keySet()){
				program.getLocationDetails().addPolygonPoints(polygonsMap.get(program));
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Program loading failed", e);
		} finally {
			if (cursorMain != null) {
				cursorMain.close();
			}
			if (cursorTypes != null) {
				cursorTypes.close();
			}
			if (cursorPolygons != null) {
				cursorPolygons.close();
			}
			releaseDatabaseLock();
		}
		List<Program> ret = new ArrayList<Program>(programs.values());
		Collections.sort(ret, new ProgramComparator());
		return ret;
	}

	/**
	 * Returns FULL if a loadedMaps row exists for the lowercased id. Otherwise it returns LIGHT if
	 * a row exists for the id plus the lowercased LIGHT_POSTFIX, and NONE if neither exists or the
	 * check fails.
	 */
	private synchronized MapType existMap(String programId) {
		SQLiteStatement existMapStatement = null;
		try {
			try {
				DatabaseContainer container = getDatabaseAndLock();
				if (container == null) {
					return MapType.NONE;
				}
				existMapStatement = container.getStatement(EXIST_MAP_STATEMENT);
				if (existMapStatement == null) {
					return MapType.NONE;
				}
				existMapStatement.bindString(1, programId.toLowerCase());
				String version = existMapStatement.simpleQueryForString();
				return version != null ? MapType.FULL : MapType.NONE;
			} catch (SQLiteDoneException e) {
				existMapStatement.bindString(1, programId.toLowerCase() +  MapDefWrapper.LIGHT_POSTFIX.toLowerCase());
				try {
					String version = existMapStatement.simpleQueryForString();
					return version != null ? MapType.LIGHT : MapType.NONE;
				} catch (SQLiteDoneException ex) {
					return MapType.NONE;
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Exist map check failed", e);
				return MapType.NONE;
			}
		} finally {
			releaseDatabaseLock();
		}
	}

	/**
	 * Registers every stored type definition with ProgramModeType.addMode. Definitions that are no
	 * longer stored are not removed by this method.
	 */
	public synchronized void reloadProgramModesTypeFromDatabase() {
		for (ProgramModeType programModeType : readProgramModeTypesFromDatabase()){
			ProgramModeType.addMode(programModeType);
		}
	}
	
	/**
	 * Empties the static tag map first, so tags deleted from the database also drop out of getTag.
	 */
	public synchronized void reloadTagsFromDatabase() {
		tagsMap.clear();
		for (InformationTag tag : readTagsFromDatabase()) {
			tagsMap.put(tag.getId(), tag);
		}
	}
	
	/**
	 * Reloads the programs from the database, refilling the programs cache as a side effect, and
	 * turns each stored packet into a DataPacketDef. The id is always 0 and the fixed text
	 * "unknown" is passed in every definition.
	 */
	public synchronized Set<DataPacketDef> readPacketDefsFromDatabase() {
		Set<DataPacketDef> ret = new HashSet<DataPacketDef>();
		Collection<Program> programs = getProgramFromDatabase();
		for (Program program : programs) {
			for (PacketDef packetDef : program.getPacketDefs()) {
				ret.add(new DataPacketDef(0, packetDef.getLngId(), packetDef
						.getPacketType(), packetDef.getPlaceId(), program
						.getTitle(), "unknown",
						program.getImageSource(), program.getDescription(),
						packetDef.getVersion()));
			}
		}
		return ret;
	}

	/**
	 * Does a full reload and returns the first program whose id matches ignoring case and whose
	 * language matches, or null if there is none.
	 */
	public synchronized Program readProgramFromDatabase(String programId,
			int languageId) {
		for (Program pr : getProgramFromDatabase()) {
			if (pr.getId().equalsIgnoreCase(programId)
					&& pr.getLanguageId() == languageId) {
				return pr;
			}
		}
		return null;
	}

	/**
	 * Compares an incoming map version with the stored one through
	 * VersionComparator.compareVersion(incoming, stored). When checkUp is set and no row exists,
	 * the parent id is tried next: "rome_center_old", then "rome_center", then "rome", then NONE.
	 */
	private synchronized VersionCompareState compareWithLocalMapVersion(
			String programId, String version, boolean checkUp) {
		try {
			try {
				DatabaseContainer container = getDatabaseAndLock();
				if (container == null) {
					return VersionCompareState.NONE;
				}
				SQLiteStatement existMapStatement = container
						.getStatement(EXIST_MAP_STATEMENT);
				if (existMapStatement == null) {
					return VersionCompareState.NONE;
				}
				// The id is bound as given; both public callers lowercase it beforehand, and
				// loadedMaps keys are stored lowercased by addMap.
				existMapStatement.bindString(1, programId);
				String ver = existMapStatement.simpleQueryForString();
				return VersionComparator.compareVersion(version, ver);
			} catch (SQLiteDoneException e) {
				if (checkUp){
					String upperProgramId = getUpperProgramId(programId);
					if (upperProgramId == null){
						return VersionCompareState.NONE;
					}
					return compareWithLocalMapVersion(upperProgramId, version, true);
				} else {
					return VersionCompareState.NONE;
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Compare failed", e);
				return VersionCompareState.NONE;

			}
		} finally {
			releaseDatabaseLock();
		}
	}

	/**
	 * Flat comparison: only the map's own place id is checked, with no fallback to parent ids.
	 */
	public synchronized VersionCompareState compareWithFlatLocalMapVersion(MapDef mapDef) {
		return compareWithLocalMapVersion(mapDef.getPlaceId().toLowerCase(),
				mapDef.getVersion(), false);
	}

	public synchronized VersionCompareState compareWithLocalMapVersion(MapDef mapDef) {
		return compareWithLocalMapVersion(mapDef.getPlaceId().toLowerCase(),
				mapDef.getVersion(), true);
	}
	
	
	/**
	 * Compares an incoming packet version with the loadedModes row for id, language and type. If
	 * there is no row, it retries with the parent id (for example "rome_center" becomes "rome")
	 * until no underscore is left, and then returns NONE.
	 */
	public synchronized VersionCompareState compareWithLocalPackageVersion(String programId,
			int langId, int packetType, String version) {
		try {
			DatabaseContainer container = getDatabaseAndLock();
			if (container == null) {
				return VersionCompareState.NONE;
			}
			SQLiteStatement existLoadedModeStatement = container
					.getStatement(EXIST_LOADED_MODE_STATEMENT);
			if (existLoadedModeStatement == null) {
				return VersionCompareState.NONE;
			}
			existLoadedModeStatement.clearBindings();
			existLoadedModeStatement.bindString(1, programId);
			existLoadedModeStatement.bindLong(2, langId);
			existLoadedModeStatement.bindLong(3, packetType);
			String ver = existLoadedModeStatement.simpleQueryForString();
			return VersionComparator.compareVersion(version, ver);
		} catch (SQLiteDoneException e) {
			String upperPogrammId = getUpperProgramId(programId);
			if (upperPogrammId == null){
				return VersionCompareState.NONE;
			}
				// no mode for program
			return compareWithLocalPackageVersion(upperPogrammId, langId, packetType, version);
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Compare failed", e);
			return VersionCompareState.NONE;
		} finally {
			releaseDatabaseLock();
		}
	}

	/**
	 * Lowercases the place id and turns the language string into its database id before comparing.
	 * An SQLException that escapes the inner method is turned into NONE.
	 */
	public synchronized VersionCompareState compareWithLocalPackageVersion(PacketDef packetDef) {
		VersionCompareState ret;
		try {
			ret = compareWithLocalPackageVersion(packetDef.getPlaceId()
					.toLowerCase(), 
					Language.getByStringId(packetDef.getLngId()).getId(), packetDef.getPacketType(),
					packetDef.getVersion());
		} catch (SQLException e) {
			MTLog.e(AppUtils.getTag(this), "check failed", e);
			ret = VersionCompareState.NONE;
		}
		return ret;
	}
	
	/**
	 * Returns the live cache list; its contents change whenever readMapsLocationFromDatabase runs.
	 */
	public synchronized List<MapLocationDef> getMapLocationsFromCache(){
		return mapLocations;
	}

	/**
	 * Checks the key built from the id as given plus the language id. A null program returns
	 * false.
	 */
	public boolean isProgramInCache(Program program) {
		if (program == null) {
			return false;
		}
		return programs.containsKey(program.getId() + program.getLanguageId());
	}

	/**
	 * Finds in the program cache the packet whose program id (ignoring case), packet type and
	 * language string match the mode, and returns it as a new DataPacketDef. Returns null if none
	 * matches.
	 */
	public synchronized DataPacketDef getPacketDefFromCache(
			SimpleProgramMode simpleProgramMode) {
		for (Program program : programs.values()) {
			if (!program.getId().equalsIgnoreCase(simpleProgramMode.getProgramId())){
				continue;
			}
			for (PacketDef packetDef : program.getPacketDefs()) {
				if (packetDef.getPacketType() == simpleProgramMode.getPlaceModeId()
						&& packetDef
								.getLngId()
								.equalsIgnoreCase(
										Language.getByDbId(
												simpleProgramMode.getLanguageId())
												.getStringId())) {
					return new DataPacketDef(0, packetDef.getLngId(), packetDef
							.getPacketType(), packetDef.getPlaceId(), program
							.getTitle(), "unknown",
							program.getImageSource(), program.getDescription(),
							packetDef.getVersion());
				}
			}
		}
		return null;
	}

	private synchronized void clearModesCache(){
		modes.clear();
	}
	
	private synchronized void addPlaceModeToCache(ProgramMode mode) {
		modes.add(mode);
	}
	
	public synchronized ProgramMode getPlaceModeFromCache(SimpleProgramMode simpleProgramMode){
		return getProgramModeFromCache(simpleProgramMode.getProgramId(), simpleProgramMode.getPlaceModeId(), simpleProgramMode.getLanguageId());
	}

	public synchronized ProgramMode getProgramModeFromCache(String programId, int modeId, int languageId) {
		for (ProgramMode mode : modes) {
			if (mode.getProgramId().equalsIgnoreCase(programId)
					&& mode.getPlaceModeId() == modeId
					&& mode.getLanguageId() == languageId) {
				return mode;
			}
		}
		return null;
	}
	
	/**
	 * Prefers the program's map-and-favorite mode. If there is none, it returns the last matching
	 * mode met while iterating the HashSet, or null if no mode matches.
	 */
	public synchronized ProgramMode getMapProgramModesFromCache(
			Program program) {
		return getMapProgramModesFromCache(program.getId(),
				program.getLanguageId());
	}
	
	public synchronized ProgramMode getMapProgramModesFromCache(String programId,
			int languageId) {
		ProgramMode ret = null;
		for (ProgramMode mode : modes) {
			if (!mode.getProgramId().equalsIgnoreCase(programId)
					|| mode.getLanguageId() != languageId) {
				continue;
			}
			ret = mode;
			if (mode.getProgramModeType() == ProgramModeType.MAP_AND_FAVORITE){
				return mode;
			}
		}
		return ret;
	}
	
	/**
	 * True only when a cached mode matches the program id (ignoring case), the mode type and the
	 * language; null gives false.
	 */
	public synchronized boolean isModeInCache(
			SimpleProgramMode simpleProgramMode) {
		if (simpleProgramMode != null) {
			for (ProgramMode mode : modes) {
				if (mode.getProgramId().equalsIgnoreCase(simpleProgramMode.getProgramId())	&& mode.getPlaceModeId() == simpleProgramMode.getPlaceModeId()
						&& mode.getLanguageId() == simpleProgramMode.getLanguageId()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public synchronized List<ProgramMode> getProgramModesFromCache(
			SimpleProgramMode mode) {
		if (mode == null) {
			return new ArrayList<ProgramMode>();
		}
		return getProgramModesFromCache(mode.getProgramId(), mode.getLanguageId());
	}

	/**
	 * Collects every cached mode of one program and language, then sorts them with
	 * PlaceModeComparator.
	 */
	public synchronized List<ProgramMode> getProgramModesFromCache(String programId,
			int languageId) {
		List<ProgramMode> ret = new ArrayList<ProgramMode>();
		for (ProgramMode mode : modes) {
			if (!mode.getProgramId().equalsIgnoreCase(programId)
					|| mode.getLanguageId() != languageId) {
				continue;
			}
			ret.add(mode);
		}
		Collections.sort(ret, new ProgramMode.PlaceModeComparator());
		return ret;
	}

	/**
	 * Filters the program cache to the language that Language.getLocalLanguage reports when the
	 * method is called.
	 */
	public synchronized List<Program> getCurrentLanguageProgramsFromCache(){
		List<Program> ret = new ArrayList<Program>();
		for (Program program : programs.values()) {
			if (program.getLanguageId() == Language.getLocalLanguage().getId()) {
				ret.add(program);
				}
			}
		return ret;
	}
	
	public synchronized List<Program> getAllProgramsFromCache(){
		List<Program> ret = new ArrayList<Program>();
			ret.addAll(programs.values());
		return ret;
	}
	
	
	/**
	 * Looks up the key made of the lowercased program id and the language id; a null mode gives
	 * null.
	 */
	public synchronized Program getProgramFromCache(SimpleProgramMode programMode){
		if (programMode == null) {
			return null;
		}
		return programs.get(programMode.getProgramId().toLowerCase() + programMode.getLanguageId());
	}
	
	/**
	 * Compares every cached program against every id, so a program is added once for each matching
	 * entry. An id listed twice yields the program twice.
	 */
	public synchronized List<Program> getProgramsFromCache(List<String> ids, int languageId) {
		List<Program> ret = new ArrayList<Program>();
		for (Program program : programs.values()) {
			for (String id : ids) {
				if (id != null && program != null && program.getId() != null && program.getId().equalsIgnoreCase(id)
						&& program.getLanguageId() == languageId) {
						ret.add(program);
				}
			}
		}
		return ret;
	}
	
	public synchronized Program getProgramFromCache(String programId,
			int languageId) {
		return programs.get(programId.toLowerCase() + languageId);
	}

	/**
	 * Removes the last underscore segment and keeps the case: "Rome_Center_Old" gives
	 * "Rome_Center", and "Rome" gives null. The version comparisons use it to step up one level at
	 * a time.
	 */
	public static String getUpperProgramId(String programId) {
		int pos = programId.lastIndexOf("_");
		return pos == -1 ? null : programId.substring(0, pos);
	}

	/**
	 * SAME when the ids are equal ignoring case. LOWER when fromId starts with toId, as with
	 * "rome_center" against "rome". BIGGER in every other case, including unrelated ids such as
	 * "paris" against "rome".
	 */
	public static ProgramLevelRelation getProgramLevelRelation(String fromId,
			String toId) {
		if (fromId.equalsIgnoreCase(toId)) {
			return ProgramLevelRelation.SAME;
		}
		return fromId.toLowerCase().startsWith(toId.toLowerCase()) ? ProgramLevelRelation.LOWER
				: ProgramLevelRelation.BIGGER;
	}

	/**
	 * Turns the install candidates, grouped by program and then by type, into one
	 * ProgramLocationDetails per lowercased place id. The icon path and center come from the
	 * packet definition, and the polygon is added when the packet has one.
	 */
	public static List<ProgramLocationDetails> getInstallProgramWithLocationDetails(
			Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizedMap) {
		Map<String, ProgramLocationDetails> map = new HashMap<String, ProgramLocationDetails>();
		for (Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> programMap : organizedMap
				.values()) {
			for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> typeList : programMap
					.values()) {
				for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : typeList) {
					DataPacketDef packetDef = pair.first.getDataPacketDef();
					ProgramLocationDetails location = map.get(packetDef
							.getPlaceId().toLowerCase());
					if (location != null
							&& (Objects.eq(location.getPolygonVer(),
									location.getPolygonVer())
									|| packetDef.getCenterLat() == null
									|| packetDef.getCenterLon() == null
									)) {
						continue;
					}
					ProgramLocationDetails locationDetails = new ProgramLocationDetails(
							packetDef.getPlaceId().toLowerCase(),
							Program.getImageFile(packetDef.getPlaceId(),
									Language.getByStringId(
											packetDef.getLngId()).getId(),
									packetDef.getIconFileName()), MapUtils
									.getWgsPoint(packetDef.getCenterLat(), packetDef.getCenterLon()));
					if (packetDef.getPolygon() != null) {
						List<Pair<Integer, WgsPoint>> polygonPoinst = new ArrayList<Pair<Integer, WgsPoint>>();
						// Each node row holds a latitude at index 0 and a longitude at index 1,
						// the same order getWgsPoint takes for the center. The row index becomes
						// the point's polygon id.
						int[][] cor = packetDef.getPolygon().getNodes();
						for (int i = 0; i < cor.length; i++) {
							polygonPoinst.add(new Pair<Integer, WgsPoint>(i,
									MapUtils.getWgsPoint(Long.valueOf(cor[i][0]),
											Long.valueOf(cor[i][1]))));
						}
						locationDetails.addPolygonPoints(polygonPoinst);
						locationDetails
								.setPolygoneColor(ProgramLocationDetails.DEFAULT_UNLOADED_POLYGON_COLOR);
						// A place is marked as loaded only when DataPacketDefWrapper.isAnyToLoad
						// reports nothing to load in its program's candidate map.
						if (!DataPacketDefWrapper.isAnyToLoad(programMap)) {
							locationDetails.setMarkAsLoaded(true);
						}
						locationDetails
								.setLocationDrawMode(ProgramLocationDetails.ProgramLocationType.INSTALL_PROGRAM);
					}
					map.put(packetDef.getPlaceId().toLowerCase(),
							locationDetails);
				}
			}
		}
		return new ArrayList<ProgramLocationDetails>(map.values());
	}

	/**
	 * Deletes the main database file and the mode-database directory without closing any open
	 * connection. removeAll calls closeAll before it deletes these files through removeAllFiles.
	 */
	public static void removeAllDatabases() {
		File mainDb = new File(DirUtils.APPLICATION_DATABASE_MAIN);
		mainDb.delete();
		AppUtils.removeDirectory(new File(
				DirUtils.APPLICATION_DATABASE_MODE_DIR), false);
	}

	/**
	 * Deletes the main database and every file in the application directory whose name ends with
	 * "places.conf". It then removes the mode-database, points, download and private icon
	 * directories.
	 */
	public static void removeAllFiles() {
		File mainDb = new File(DirUtils.APPLICATION_DATABASE_MAIN);
		mainDb.delete();
		File mainDir = new File(DirUtils.APPLICATION_DIR);
		String[] fileList = mainDir.list();
		if (fileList != null) {
			for (String file : fileList) {
				if (file.endsWith("places.conf")) {
					File rm = new File(mainDir, file);
					rm.delete();
				}
			}
		}
		AppUtils.removeDirectory(new File(
				DirUtils.APPLICATION_DATABASE_MODE_DIR), false);
		AppUtils.removeDirectory(
				new File(DirUtils.APPLICATION_POINTS_DIR), true);
		AppUtils.removeDirectory(
				new File(DirUtils.APPLICATION_DOWNLOAD_DIR), false);
		AppUtils.removeDirectory(new File(
				DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR), true);
	}

	/**
	 * Reads the static map that reloadTagsFromDatabase fills, returning null for an unknown id or
	 * before that first reload.
	 */
	public static InformationTag getTag(int id) {
		return tagsMap.get(id);
	}
	
	/**
	 * Returns the live static map, so changes made by callers are seen by getTag.
	 */
	public static Map<Integer, InformationTag> getTagsMap() {
		return tagsMap;
	}

}
