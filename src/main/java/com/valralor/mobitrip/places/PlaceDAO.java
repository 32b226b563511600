/*
 * Stores and loads the places, events, tags, texts, picture descriptions and type labels of one
 * program mode in that mode's SQLite database, and turns query rows back into MTPlace and MTEvent
 * objects. Writes use SQL statements registered under integer keys and fetched with getStatement,
 * each inside a getDatabaseAndLock/releaseDatabaseLock pair. Batch writers open one transaction
 * and call per-row helpers with their own-transaction flag off, so one failing row rolls back the
 * whole batch. Every query that returns places goes through loadMyPlces, which builds objects from
 * PLACE_SELECT rows, takes group rankings and tags from the TagsCache, filters them with
 * fulfillRankings and fulfillDistance, and feeds a PlaceConsumer in packages. getPlacesCriteria
 * and getZoomCriteria narrow the SQL beforehand, and exportToLine and decodeLine write and read a
 * ';' separated text form of a place.
 */
package com.valralor.mobitrip.places;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.SparseArray;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.instaling.InstallProgressDialog;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagsCache;
import com.valralor.mobitrip.utils.ActionBreakable;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseContainer;
import com.valralor.mobitrip.utils.DatabaseHelper;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.SingleActionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one SimpleProgramMode. The map-and-favorite mode uses a single common
 * database file that does not depend on the mode's own file name, while every other mode gets a
 * file named after the mode.
 */
@SuppressLint("UseSparseArrays")
public class PlaceDAO extends DatabaseHelper {

	// event table
	static final String TABLE_EVENT = "EVENT";

	/**
	 * Holds one TEXT per PLACE_ID. alignPlacesTexts inserts into it by position, so its columns
	 * are expected in the order PLACE_ID, TEXT.
	 */
	static final String TABLE_PLACE_TEXT = "PLACE_TEXT";

	// place to group ranking table
	static final String TABLE_PLACE_TO_GROUP = "PLACE_TO_GROUP";

	// tag to place assignment table
	static final String TABLE_TAG_TO_PLACE = "TAG_TO_PLACE";
	static final String COLUMN_TAG_ID = "TAG_ID";
	/**
	 * ON_MAP is 1 on the row whose tag equals the place's on-map tag and 0 on the others;
	 * addOrUpdateFullPlaceTags writes it.
	 */
	static final String COLUMN_TAG_ON_MAP = "ON_MAP";

	// places table
	static final String PLACES_TABLE = "PLACES";

	// picture description
	static final String TABLE_PICTURE_DESCRIPTION = "PICTURE_DESCRIPTION";
	/**
	 * A picture id can have several rows, one per sub id. TYPE holds PictureType.getTypeId and is
	 * part of the lookup in getPictureDetails, but the deletes in addOrUpdatePictureDescriptions
	 * and removePlacesById match on PICTURE_ID alone.
	 */
	static final String COLUMN_PICTURE_ID = "PICTURE_ID";
	static final String COLUMN_PICTURE_SUB_ID = "PICTURE_SUB_ID";
	static final String COLUMN_PICTURE_DESCRIPTION = "DESCRIPTION";
	static final String COLUMN_PICTURE_TYPE = "TYPE";

	// place types labels table
	static final String PLACE_TYPE_LABELS_TABLE = "PLACE_TYPE_LABELS";

	// group types labels table
	static final String GROUP_TYPE_LABELS_TABLE = "GROUP_TYPE_LABELS";

	// ids shrared between event and places
	static final String COLUMN_ID = "ID";

	/**
	 * Key of a place in EVENT, PLACE_TO_GROUP, TAG_TO_PLACE and PLACE_TEXT. The joins in
	 * PLACE_SELECT and the event queries write ID and PLACE_ID unqualified, so each name must stay
	 * unambiguous across the joined tables.
	 */
	static final String COLUMN_PLACE_ID = "PLACE_ID";

	// table places integer columns
	static final String COLUMN_LON = "LON";
	/**
	 * LAT and LON hold the long values of MapUtils.getLat and getLon and are turned back with
	 * MapUtils.getWgsPoint(lat, lon); the rectangle in requestPlaces compares them directly.
	 */
	static final String COLUMN_LAT = "LAT";
	/**
	 * POINT_ZOOM_LEVEL is the value the AR range and updateLocationDetails test, while
	 * MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL bound the map zoom at which a place shows in
	 * getZoomCriteria.
	 */
	static final String COLUMN_POINT_ZOOM_LEVEL = "POINT_ZOOM_LEVEL";
	static final String COLUMN_MAX_ZOOM_LEVEL = "MAX_ZOOM_LEVEL";
	static final String COLUMN_MIN_ZOOM_LEVEL = "MIN_ZOOM_LEVEL";
	static final String COLUMN_ALTITIUDE = "ALTITIUDE";
	/**
	 * CHILD_GENERAL_RANKING follows the highest GENERAL_RANKING among a place's children; the
	 * ranking update statements treat -1 as not yet set.
	 */
	static final String COLUMN_GENERAL_RANKING = "GENERAL_RANKING";
	static final String COLUMN_CHILD_GENERAL_RANKING = "CHILD_GENERAL_RANKING"; // by
																				// child
																				// type
	static final String COLUMN_PARENT_ID = "PARENT_ID";
	/**
	 * Stores MTPlace.EntityType.getTypeId; loadMyPlces builds an MTEvent for rows whose type is
	 * EVENT and an MTPlace for all others.
	 */
	static final String COLUMN_ENTITY_TYPE_NAME = "ENTITY_TYPE";
	/**
	 * Stored as 1 or 0 and read back as true only for exactly 1.
	 */
	static final String COLUMN_DISTINGUISHED = "DISTINGUISHED";
	static final String COLUMN_POINT_TYPE_ID = "POINT_TYPE_ID";
	/**
	 * Signature of the place's source program mode; NULL means the DAO's own mode when loadMyPlces
	 * reads it back.
	 */
	static final String COLUMN_SOURCE_MODE = "SOURCE_MODE";

	// table places group column
	static final String COLUMN_GROUP_ID = "GROUP_ID";
	/**
	 * RANKING_VALUE is the place's value within one group. CHILD_RANKING_VALUE follows the highest
	 * RANKING_VALUE among the group rows of its children, with -1 treated as unset by the updates.
	 */
	static final String COLUMN_RANKING_VALUE = "RANKING_VALUE";
	static final String COLUMN_CHILD_RANKING_VALUE = "CHILD_RANKING_VALUE"; // child
																			// ranking
																			// in
																			// the
																			// group

	// table places string columns
	static final String COLUMN_LABEL = "LABEL";
	/**
	 * alignPlacesTexts derives a source place id from TEXT_FILE_NAME. Removal deletes the file
	 * named by AUDIO_FILE_NAME from the mode's audio directory.
	 */
	static final String COLUMN_TEXT_FILE_NAME = "TEXT_FILE_NAME";
	static final String COLUMN_AUDIO_FILE_NAME = "AUDIO_FILE_NAME";

	// place text column
	static final String COLUMN_TEXT = "TEXT";

	// event table integer columns
	static final String COLUMN_START_TIME = "START_TIME";
	/**
	 * Times are compared with a System.currentTimeMillis based time line in removeCompletedEvents.
	 * An END_TIME of -1 is never treated as completed.
	 */
	static final String COLUMN_END_TIME = "END_TIME";
	/**
	 * EVENT_PARENT_ID is the place an event belongs to (getPlaceEvent queries by it), and
	 * EVENT_PARENT_MODE_ID is the place mode id of that parent's program mode.
	 */
	static final String COLUMN_EVENT_PARENT_MODE_ID = "EVENT_PARENT_MODE_ID";
	static final String COLUMN_EVENT_PARENT_ID = "EVENT_PARENT_ID";

	/**
	 * Text and audio file names of every place, without a filter.
	 */
	final static String SELECT_PLACE_ARTEFACTS = "select " + COLUMN_TEXT_FILE_NAME + "," + COLUMN_AUDIO_FILE_NAME
			+ " from " + PLACES_TABLE;

	/**
	 * getAllSimpleGroupStructures reads these four columns by position 0 to 3, so their order must
	 * stay.
	 */
	final static String SELECT_ALL_SIMPLE_GROUP_STRUCTURES_STATEMET = "Select " + COLUMN_PLACE_ID + ","
			+ COLUMN_GROUP_ID + "," + COLUMN_RANKING_VALUE + "," + COLUMN_CHILD_RANKING_VALUE + " from "
			+ TABLE_PLACE_TO_GROUP;

	/**
	 * Id, audio name, text name and point type of every place.
	 */
	final static String SELECT_ALL_SIMPLE_PLACE_STRUCTURES_STATEMET = "Select " + COLUMN_ID + ","
			+ COLUMN_AUDIO_FILE_NAME + "," + COLUMN_TEXT_FILE_NAME + "," + COLUMN_POINT_TYPE_ID + " from "
			+ PLACES_TABLE;

	/**
	 * Each tag id that is assigned to at least one place, listed once.
	 */
	final static String SELECT_ALL_ASSIGENED_TAGS_STATEMET = "Select distinct " + COLUMN_TAG_ID + " from "
			+ TABLE_TAG_TO_PLACE;

	/**
	 * The left join gives END_TIME as NULL for places without an event row.
	 */
	final static String SELECT_COMPLATED_EVENT = "select " + COLUMN_ID + "," + COLUMN_END_TIME + " from "
			+ PLACES_TABLE + " left join " + TABLE_EVENT + " on " + COLUMN_ID + " = " + COLUMN_PLACE_ID;

	/**
	 * Bounding box of the places whose POINT_ZOOM_LEVEL is at most the bound parameter;
	 * updateLocationDetails reads the four aggregates by position.
	 */
	final static String SELECT_PROGRAM_LOCATION_STATEMET = "Select max(" + COLUMN_LAT + "),max(" + COLUMN_LON
			+ "), min(" + COLUMN_LAT + "),min(" + COLUMN_LON + ") from " + PLACES_TABLE + " where "
			+ COLUMN_POINT_ZOOM_LEVEL + " <= ?";

	// place columns together with event columns, places left joined with events
	static final String PLACE_SELECT = "select " + COLUMN_ID + "," + COLUMN_PARENT_ID + "," + COLUMN_LON + ","
			+ COLUMN_LAT + "," + COLUMN_POINT_ZOOM_LEVEL + "," + COLUMN_MAX_ZOOM_LEVEL + "," + COLUMN_MIN_ZOOM_LEVEL
			+ "," + COLUMN_POINT_TYPE_ID + "," + COLUMN_GENERAL_RANKING + "," + COLUMN_CHILD_GENERAL_RANKING + ","
			+ COLUMN_LABEL + "," + COLUMN_AUDIO_FILE_NAME + "," + COLUMN_TEXT_FILE_NAME + ","
			+ COLUMN_ENTITY_TYPE_NAME + "," + COLUMN_START_TIME + "," + COLUMN_END_TIME + ","
			+ COLUMN_EVENT_PARENT_MODE_ID + "," + COLUMN_EVENT_PARENT_ID + "," + COLUMN_DISTINGUISHED + ","
			+ COLUMN_ALTITIUDE + "," + COLUMN_SOURCE_MODE + " from " + PLACES_TABLE + " left join " + TABLE_EVENT
			+ " on " + COLUMN_ID + " = " + COLUMN_PLACE_ID;

	/**
	 * Schema version passed to DatabaseHelper; the constructor registers ModeDatabaseUpgrader as
	 * the upgrader and upgradeErrorHandle for failed upgrades.
	 */
	public static final int VERSION = 6;
	/**
	 * Used by upgradeErrorHandle to reach the ProgramModesManager.
	 */
	private Context context;
	/**
	 * Builds a new DAO on every call, so each call repeats the constructor's cache load and
	 * statement registration.
	 */
	public static PlaceDAO getAndOpen(MobiTripContext mobiTripContext, SimpleProgramMode simpleProgramMode,
			Context context) {
		return new PlaceDAO(mobiTripContext, simpleProgramMode, context);
	}

	private static Map<String, Pair<SQLiteDatabase, Set<Object>>> openDatabases = new ConcurrentHashMap<String, Pair<SQLiteDatabase, Set<Object>>>();

	/**
	 * Runs the actions of requestPlaces; stopLoading and isWorking act on it, and loadMyPlces
	 * polls the running action's isInterrupted row by row.
	 */
	private SingleActionManager<Void> singleLoaderActionManager;

	// cache for avoiding db calls during true loading
	private TagsCache databaseCache;

	/**
	 * Source of the map centre, GPS location, zoom value and work mode used by the distance and
	 * zoom filters.
	 */
	private MobiTripContext mobiTripContext;

	/**
	 * Computes the directory once and caches it in databaseDirPath. If a file with the bare
	 * database file name exists relative to the working directory, this first call returns that
	 * name; databaseDirPath has already been set to the mode database dir at that point, so later
	 * calls return the dir instead. Otherwise the path is resolved as described below, each form
	 * ending in '/'.
	 */
	@Override
	public String getDatabaseDir() {
		if (databaseDirPath == null) {
			databaseDirPath = DirUtils.APPLICATION_DATABASE_MODE_DIR + "/" + databaseFileName;
			File file = new File(databaseFileName);
			if (file.exists())
				return databaseFileName;
			// Map-and-favorite resolves against the program-mode path of program "common" in the
			// local language, so every program shares one directory for it; other modes use their
			// own program-mode path.
			if (simpleProgramMode.getPlaceModeId() == ProgramModeType.MAP_AND_FAVORITE.getId()) {
				databaseDirPath = AppUtils.getProgramModePath(
						DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED,
						SimpleProgramMode.getSimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(),
								Language.getLocalLanguage().getId()))
						+ "/";
			} else {
				databaseDirPath = AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED,
						simpleProgramMode) + "/";
			}
		}
		return databaseDirPath;
	}

	/**
	 * The name fixed in the constructor: the mode's database file name plus ".mgd", or "common_"
	 * plus the map-and-favorite id plus ".mgd".
	 */
	@Override
	public String getDatabaseFile() {
		return databaseFileName;
	}

	/**
	 * Every mode reports the same asset name.
	 */
	@Override
	public String getDatabaseAsset() {
		return "mode.mgd";
	}

	/**
	 * Private; instances come from getAndOpen. After the super call with VERSION, the body fixes
	 * the file name from the mode and registers the upgrader, the keyed SQL statements and the
	 * upgrade error handle with DatabaseHelper.
	 */
	private PlaceDAO(MobiTripContext mobiTripContext, SimpleProgramMode simpleProgramMode, Context context) {
		super(VERSION,mobiTripContext,context);
		this.mobiTripContext = mobiTripContext;
		databaseCache = new TagsCache(this);
		// loadTags is already true here because field initializers run right after super(). The
		// same is true of upgradeErrorHandle, which makes the handle registered below non-null.
		databaseCache.initialize(loadTags);
		// Only the map-and-favorite mode ignores getDatabaseFileName and takes the shared common
		// name.
		if (simpleProgramMode.getPlaceModeId() != ProgramModeType.MAP_AND_FAVORITE.getId()) {
			databaseFileName = simpleProgramMode.getDatabaseFileName() + ".mgd";
		} else
			databaseFileName = "common_" + ProgramModeType.MAP_AND_FAVORITE.getId() + ".mgd";
		this.context = context;
		this.simpleProgramMode = simpleProgramMode;
		singleLoaderActionManager = new SingleActionManager<Void>(null);
		registerDatabaseUpgrader(new ModeDatabaseUpgrader());
		registerStatements(getStatements());
		registerErrorHandle(upgradeErrorHandle);
	}

	// on upgrade failure the mode database is removed
	private DatabaseHelper.UpgradeErrorHandle upgradeErrorHandle = new DatabaseHelper.UpgradeErrorHandle() {
		// The connection is closed first, with any error ignored, and only then is the file
		// deleted. Next the mode is removed through ProgramModesManager, and
		// PROGRAM_UPGRADE_FAILED is fired last.
		@Override
		public void errorCatched(Exception e) {
			MTLog.e(AppUtils.getTag(this), "Database upgrade failed, remove database", e);
			BugSenseHandler.sendExceptionMessage("Recovery action","Database upgrade failed, remove database", e);
			try {
				innerdatabase.close();
			} catch (Throwable e1) {
			}
			File file = new File(getDatabaseDir(), getDatabaseFile());
			file.delete();
			ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext,
					context);
			programModesManager.removeSimpleProgramModeFromDB(simpleProgramMode);
			mobiTripContext.fireAction(MobiTripContext.PROGRAM_UPGRADE_FAILED);			
		}
	};

	private SQLiteDatabase innerdatabase;
	private SimpleProgramMode simpleProgramMode;
	private String databaseDirPath;
	private String databaseFileName;
	/**
	 * Never reassigned in this class, so tags are always loaded when the cache is initialized here
	 * or reloaded in requestPlaces.
	 */
	private boolean loadTags = true;

	public SimpleProgramMode getSimpleProgramMode() {
		return simpleProgramMode;
	}

	SingleActionManager<Void> getSingleLoaderActionManager() {
		return singleLoaderActionManager;
	}

	/**
	 * Stops the loader's current action. A load in loadMyPlces ends early only once that action
	 * reports isInterrupted, which is checked after each row, and it then delivers no final
	 * package.
	 */
	public void stopLoading() {
		singleLoaderActionManager.stopCurrentAction();
	}

	/**
	 * Keys under which getStatements registers SQL and under which getStatement returns the
	 * compiled statement. They only need to be distinct, which is why their numbers do not follow
	 * declaration order.
	 */
	private final static int UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD = 4;
	private final static int UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT = 5;
	private final static int PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT = 6;
	private final static int GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT = 7;
	private final static int UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD = 8;
	private final static int UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT = 9;
	private final static int UPDATE_STATEMENT_MAX_CHILD_TYPE_RANKING = 10;
	private final static int UPDATE_STATEMENT_MAX_GROUP_TYPE_RANKING = 11;
	private final static int PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT = 12;
	private final static int GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT = 13;
	private final static int PLACES_VIEW_INSERT_STATEMENT = 14;
	private final static int EVENT_INSERT_STATEMENT = 3;
	private final static int EVENT_UPDATE_STATEMENT = 2;
	private final static int GROUPS_TYPE_INSERT_STATEMENT = 16;
	private final static int GROUPS_TYPE_DELETE_STATEMENT = 17;
	private final static int PLACES_VIEW_UPDATE_STATEMENT = 1;
	private final static int TAG_INSERT_STATEMENT = 18;
	private final static int TAG_EXIST_STATEMENT = 19;
	private final static int TAG_TO_PLACE_EXIST_STATEMENT = 20;
	private final static int TAG_TO_PLACE_INSERT_STATEMENT = 21;
	private final static int EXIST_GROUPS_TYPE_LABELS_STATEMENT = 22;
	private final static int EXIST_PLACE_TYPE_LABELS_STATEMENT = 23;
	private final static int EXIST_EVENT_STATEMENT = 24;
	private final static int EXIST_POINT_STATEMENT = 25;
	private final static int EXIST_ANY_POINT = 26;
	private final static int SELECT_PLACE_TEXT = 27;
	private final static int PICTURE_DETAILS_INSERT_STATEMENT = 15;

	/**
	 * Placeholders are bound by position, so each SQL text here fixes the bind indices its callers
	 * use. The place insert takes ID first, while the place update takes it last, at index 16. The
	 * ranking statements repeat one id in several placeholders because the value is needed both in
	 * the target row test and in the subqueries.
	 */
	private Map<Integer, String> getStatements() {
		Map<Integer, String> statements = new HashMap<Integer, String>();
		statements.put(TAG_TO_PLACE_EXIST_STATEMENT, "select count(*) from " + TABLE_TAG_TO_PLACE + " where "
				+ COLUMN_PLACE_ID + " = ? and " + COLUMN_TAG_ID + " = ? ");
		statements.put(TAG_TO_PLACE_INSERT_STATEMENT, "insert into " + TABLE_TAG_TO_PLACE + "(" + COLUMN_PLACE_ID + ","
				+ COLUMN_TAG_ID + "," + COLUMN_TAG_ON_MAP + ") values (?,?,?)");
		statements.put(PLACES_VIEW_UPDATE_STATEMENT, "update " + PLACES_TABLE + " set " + COLUMN_PARENT_ID + " = ?, "
				+ COLUMN_LON + " = ?, " + COLUMN_LAT + " = ? ," + COLUMN_LABEL + " = ?, " + COLUMN_AUDIO_FILE_NAME
				+ " = ?, " + COLUMN_TEXT_FILE_NAME + " = ? , " + COLUMN_POINT_ZOOM_LEVEL + " = ?, "
				+ COLUMN_MAX_ZOOM_LEVEL + " = ?, " + COLUMN_MIN_ZOOM_LEVEL + " = ?, " + COLUMN_POINT_TYPE_ID
				+ " = ?," + COLUMN_GENERAL_RANKING + " = ?," + COLUMN_ENTITY_TYPE_NAME + " = ?," + COLUMN_DISTINGUISHED
				+ " = ? ," + COLUMN_ALTITIUDE + " = ? ," + COLUMN_SOURCE_MODE + " = ? where " + COLUMN_ID + " = ?");

		statements.put(PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT, "update " + PLACE_TYPE_LABELS_TABLE + " set "
				+ COLUMN_LABEL + " = ? where " + COLUMN_ID + " = ?");

		statements.put(GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT, "update " + GROUP_TYPE_LABELS_TABLE + " set "
				+ COLUMN_LABEL + " = ? where " + COLUMN_ID + " = ?");

		statements.put(EXIST_POINT_STATEMENT, "select count(*) from " + PLACES_TABLE + " where " + COLUMN_ID + " = ?");

		statements.put(EXIST_ANY_POINT, "select count(*) from " + PLACES_TABLE);

		statements.put(EXIST_PLACE_TYPE_LABELS_STATEMENT, "select count(*) from " + PLACE_TYPE_LABELS_TABLE
				+ " where " + COLUMN_ID + " = ?");

		statements.put(EXIST_EVENT_STATEMENT, "select count(*) from " + TABLE_EVENT + " where " + COLUMN_PLACE_ID
				+ " = ?");

		statements.put(EXIST_GROUPS_TYPE_LABELS_STATEMENT, "select count(*) from " + GROUP_TYPE_LABELS_TABLE
				+ " where " + COLUMN_ID + " = ?");
		// Raises a place's CHILD_GENERAL_RANKING to the given ranking only when the stored value
		// is -1 or lower. updateRankings binds the parent's id, so a new child ranked 50 turns a
		// parent value of 30 or -1 into 50 and leaves 70 alone.
		statements
				.put(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD,
						"update "
								+ PLACES_TABLE
								+ " set "
								+ COLUMN_CHILD_GENERAL_RANKING
								+ " = ? where "
								+ COLUMN_ID
								+ " = ? and ("
								+ COLUMN_CHILD_GENERAL_RANKING
								+ " = -1 or "
								+ COLUMN_CHILD_GENERAL_RANKING
								+ " < ?)");
		// Sets the place's own CHILD_GENERAL_RANKING to the highest GENERAL_RANKING among its
		// children. The count test leaves places without children untouched instead of writing the
		// NULL that max returns over no rows.
		statements
				.put(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT,
						"update "
								+ PLACES_TABLE
								+ " set "
								+ COLUMN_CHILD_GENERAL_RANKING
								+ " = (select max("
								+ COLUMN_GENERAL_RANKING
								+ ") from  "
								+ PLACES_TABLE
								+ " where "
								+ COLUMN_PARENT_ID
								+ " = ? ) where ("
								+ COLUMN_ID
								+ " = ?) and  (0 < (select count(*) from "
								+ PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ? ))");

		// Same raise-only rule applied to every PLACE_TO_GROUP row of the bound place id, with the
		// child's max group ranking as the new value.
		statements.put(UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD, "update " + TABLE_PLACE_TO_GROUP + " set "
				+ COLUMN_CHILD_RANKING_VALUE + " = ? where " + COLUMN_PLACE_ID + " = ? and ("
				+ COLUMN_CHILD_RANKING_VALUE + " = -1 or " + COLUMN_CHILD_RANKING_VALUE + " < ?)");
		// Sets every group row of the place to the highest RANKING_VALUE over all group rows of
		// its children, whatever the group. The count test again skips childless places.
		statements.put(UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT, "update " + TABLE_PLACE_TO_GROUP + " set "
				+ COLUMN_CHILD_RANKING_VALUE + " = (select max(" + COLUMN_RANKING_VALUE + ") from  "
				+ TABLE_PLACE_TO_GROUP + " where " + COLUMN_PLACE_ID + " in (select " + COLUMN_ID + " from "
				+ PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ?) ) where (" + COLUMN_PLACE_ID
				+ " = ?) and  (0 < (select count(*) from " + PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ? ))");

		// CHILD_RANKING_VALUE is not listed, so new rows get the column's default until
		// updateRankings writes it.
		statements.put(GROUPS_TYPE_INSERT_STATEMENT, "insert into " + TABLE_PLACE_TO_GROUP + " (" + COLUMN_PLACE_ID
				+ "," + COLUMN_GROUP_ID + "," + COLUMN_RANKING_VALUE + ") values (?,?,?)");
		statements.put(GROUPS_TYPE_DELETE_STATEMENT, "delete from " + TABLE_PLACE_TO_GROUP + " where "
				+ COLUMN_PLACE_ID + " = ?");

		statements.put(PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT, "insert into " + PLACE_TYPE_LABELS_TABLE + " ("
				+ COLUMN_ID + "," + COLUMN_LABEL + ") values (?,?)");

		statements.put(GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT, "insert into " + GROUP_TYPE_LABELS_TABLE + " ("
				+ COLUMN_ID + "," + COLUMN_LABEL + ") values (?,?)");
		
		statements.put(SELECT_PLACE_TEXT, "Select "+COLUMN_TEXT+" from "+TABLE_PLACE_TEXT+" where "+COLUMN_PLACE_ID+" = ?");

		// Sixteen columns, in the bind order used by addPlace. CHILD_GENERAL_RANKING is not listed
		// and is only written by the ranking updates.
		statements.put(PLACES_VIEW_INSERT_STATEMENT, "insert into "
				+ PLACES_TABLE
				+ " ("
				+ COLUMN_ID
				+ ","
				+ COLUMN_PARENT_ID
				+ ","
				+ COLUMN_LON
				+ ","
				+ COLUMN_LAT
				+ ","
				+ COLUMN_LABEL
				+ ","
				+ COLUMN_AUDIO_FILE_NAME
				+ ","
				+ COLUMN_TEXT_FILE_NAME
				+ ","
				+ COLUMN_POINT_ZOOM_LEVEL
				+ ","
				+ COLUMN_MAX_ZOOM_LEVEL
				+ ","
				+ COLUMN_MIN_ZOOM_LEVEL
				+ ","
				+ COLUMN_POINT_TYPE_ID
				+ ","
				+ COLUMN_GENERAL_RANKING
				+ ","
				+ COLUMN_ENTITY_TYPE_NAME
				+ ","
				+ COLUMN_DISTINGUISHED
				+ ","
				+ COLUMN_ALTITIUDE
				+ ","
				+ COLUMN_SOURCE_MODE + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// PLACE_ID is bound from the event id, so an event's row shares its key with the place row
		// of the same id.
		statements.put(EVENT_INSERT_STATEMENT, "insert into " + TABLE_EVENT + " (" + COLUMN_PLACE_ID + ","
				+ COLUMN_START_TIME + "," + COLUMN_END_TIME + "," + COLUMN_EVENT_PARENT_ID + ","
				+ COLUMN_EVENT_PARENT_MODE_ID + ") values (?,?,?,?,?)");

		// Keyed by PLACE_ID at the last placeholder, index 5.
		statements.put(EVENT_UPDATE_STATEMENT, "update " + TABLE_EVENT + " set " + COLUMN_START_TIME + "=?,"
				+ COLUMN_END_TIME + "=?," + COLUMN_EVENT_PARENT_ID + "=?," + COLUMN_EVENT_PARENT_MODE_ID + "=? where "
				+ COLUMN_PLACE_ID + "=?");
		
		statements.put(PICTURE_DETAILS_INSERT_STATEMENT, "insert into " + TABLE_PICTURE_DESCRIPTION + " ("
				+ COLUMN_PICTURE_ID + "," + COLUMN_PICTURE_SUB_ID + "," + COLUMN_PICTURE_DESCRIPTION + ","+COLUMN_PICTURE_TYPE+") values (?,?,?,?)");

		return statements;
	}

	/**
	 * Deletes places whose event ended more than two calendar days ago, together with their files.
	 * For example, at noon on the 10th the time line is noon on the 8th: an event that ended at
	 * 11:00 on the 8th is removed, one that ended at 13:00 is kept, and END_TIME -1 is never
	 * selected. The row deletes run on this thread through removePlacesById while the lock is
	 * still held, and only the file clean-up moves to a background task.
	 */
	public void removeCompletedEvents() {
		Calendar calendar = Calendar.getInstance();
		long now = System.currentTimeMillis();
		calendar.setTimeInMillis(now);
		calendar.add(Calendar.DAY_OF_YEAR, -2);
		long timeLine = calendar.getTimeInMillis();
		Cursor execList = null;
		try {
			DatabaseContainer databaseContainer = getDatabaseAndLock();
			List<Integer> idsToRemoveAsynchronous = new ArrayList<Integer>();
			String whereQuery = "select " + COLUMN_ID + "," + COLUMN_END_TIME + " from " + PLACES_TABLE
					+ " left join " + TABLE_EVENT + " on " + COLUMN_ID + " = " + COLUMN_PLACE_ID + " where "
					+ COLUMN_END_TIME + " <> -1" + " and " + COLUMN_END_TIME + " < " + timeLine;
			execList = databaseContainer.getDatabase().rawQuery(whereQuery, new String[] {});
			execList.moveToFirst();
			while (!execList.isAfterLast()) {
				if (execList.getLong(1) < timeLine) {
					idsToRemoveAsynchronous.add(execList.getInt(0));
				}
				execList.moveToNext();
			}
			// The cursor is closed before the removal starts, so no open cursor spans rows that
			// are about to be deleted.
			execList.close();
			if (idsToRemoveAsynchronous.size() > 0)
				removeInBackground(idsToRemoveAsynchronous, true);

		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Error during events clear up", e);
		} finally {
			if (execList != null) {
				execList.close();
			}
			releaseDatabaseLock();
		}
	}

	/**
	 * The removal runs on the calling thread; only the file clean-up triggered by clearResources
	 * happens in the background.
	 */
	private void removeInBackground(List<Integer> idsToRemoveAsynchronous, boolean clearResources) {
		removePlacesById(idsToRemoveAsynchronous, clearResources);
	}

	/**
	 * Replaces all tag rows of a place by deleting them and then inserting one row per tag id.
	 * With tags [4, 9] and tagOnMap 9 the rows become (p,4,0) and (p,9,1), and a null tagOnMap
	 * gives 0 everywhere. If a transaction is already open, as in addOrUpdatePlaces, the method
	 * joins it; it begins, marks and ends its own only when none is open. Failures are logged, not
	 * returned, so the caller's batch carries on.
	 */
	private void addOrUpdateFullPlaceTags(int placeId, List<Integer> placeTagIds, Integer tagOnMap) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			boolean ownTransaction = !databaseContainer.getDatabase().inTransaction();
			try {
				if (ownTransaction) {
					databaseContainer.getDatabase().beginTransaction();
				}
				SQLiteStatement insertTagToPlace = databaseContainer.getStatement(TAG_TO_PLACE_INSERT_STATEMENT);
				databaseContainer.getDatabase().delete(TABLE_TAG_TO_PLACE, COLUMN_PLACE_ID + " = ?",
						new String[] { "" + placeId });
				for (int tag : placeTagIds) {
					// The same compiled statement serves every tag, so earlier bindings are
					// cleared before each row.
					insertTagToPlace.clearBindings();
					insertTagToPlace.bindLong(1, placeId);
					insertTagToPlace.bindLong(2, tag);
					insertTagToPlace.bindLong(3, tagOnMap != null && tag == tagOnMap ? 1 : 0);
					insertTagToPlace.executeInsert();
				}
				if (ownTransaction) {
					databaseContainer.getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Tag update failed for place " + placeId, e);
			} finally {
				if (ownTransaction && databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
	}

	/**
	 * Wraps one id and text in a map. A null text deletes the place's text without writing a new
	 * row.
	 */
	public boolean addOrUpdatePlaceText(Integer placeId, String text) {
		Map<Integer, String> tmp = new HashMap<Integer, String>();
		tmp.put(placeId, text);
		return addOrUpdatePlaceText(tmp);
	}

	/**
	 * Runs in one transaction. Each non-null id first loses its old text row, and a new row is
	 * written only when the mapped text is non-null; for example, {5:"a", 6:null, null:"x"} leaves
	 * place 5 with "a", place 6 with no text, and skips the null key. Any exception rolls back the
	 * whole map and returns false.
	 */
	public boolean addOrUpdatePlaceText(Map<Integer, String> placesText) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null)
			try {
				databaseContainer.getDatabase().beginTransaction();
				ContentValues values = new ContentValues();
				for (Integer id : placesText.keySet()) {
					if (id == null)
						continue;
					databaseContainer.getDatabase().delete(TABLE_PLACE_TEXT, COLUMN_PLACE_ID + " = ?",
							new String[] { "" + id });
					String tx = placesText.get(id);
					if (tx != null) {
						values.clear();
						values.put(COLUMN_PLACE_ID, id);
						values.put(COLUMN_TEXT, tx);
						databaseContainer.getDatabase().insert(TABLE_PLACE_TEXT, null, values);
					}
				}
				databaseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Text update failed for places " + placesText.values(), e);
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		return success;
	}
	
	/**
	 * Returns the text of the first matching row, since the loop body returns on its first pass.
	 * It gives null when the place has no row or the read fails.
	 */
	public String getPlaceText(int placeId) {
		String message = null;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			Cursor cursor = null;
			try {
				cursor = databaseContainer.getDatabase().query(TABLE_PLACE_TEXT, new String[] { COLUMN_TEXT },
						COLUMN_PLACE_ID + " = ?", new String[] { Integer.toString(placeId) }, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getString(0);
				}
				
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this), "Text read failed",e);
			} finally {
				if (cursor != null)
					cursor.close();
				releaseDatabaseLock();
			}
		}
		return message;
	}
	
	/**
	 * Groups every TAG_TO_PLACE row into a map from place id to the list of its tag ids, in cursor
	 * order. Returns null only when no database container is available; a read failure returns the
	 * entries gathered so far.
	 */
	public Map<Integer, List<Integer>> getPlaceAssigments() {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			Cursor cursor = null;
			Map<Integer, List<Integer>> ret = new HashMap<Integer, List<Integer>>();
			try {
				cursor = databaseContainer.getDatabase().rawQuery(
						"select " + COLUMN_PLACE_ID + "," + COLUMN_TAG_ID + "," + COLUMN_TAG_ON_MAP + " from "
								+ TABLE_TAG_TO_PLACE, new String[] {});
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int placeId = cursor.getInt(0);
					List<Integer> placeTages = ret.get(placeId);
					if (placeTages == null) {
						placeTages = new ArrayList<Integer>();
						ret.put(placeId, placeTages);
					}
					placeTages.add(cursor.getInt(1));
					cursor.moveToNext();
				}
				return ret;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Tags read failed", e);
			} finally {
				if (cursor != null)
					cursor.close();
				releaseDatabaseLock();
			}
			return ret;
		}
		return null;
	}

	/**
	 * True when PLACES has at least one row; a failed count also yields false. clearBindings
	 * resets the shared statement for its next user.
	 */
	public boolean existAnyPlace() {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		boolean success = false;
		if (databaseContainer != null) {
			SQLiteStatement existCheck = null;
			try {
				existCheck = databaseContainer.getStatement(EXIST_ANY_POINT);
				long cnt = existCheck.simpleQueryForLong();
				success = cnt > 0;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking for number of placea", e);
			} finally {
				if ((existCheck != null))
					existCheck.clearBindings();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Works under the lock its caller already holds and takes none itself. A failed count is
	 * logged and read as false, so addOrUpdatePlaces then tries an insert.
	 */
	private boolean exist(MTPlace place, DatabaseContainer databaseContainer) {
		SQLiteStatement existCheck = null;
		try {
			existCheck = databaseContainer.getStatement(EXIST_POINT_STATEMENT);
			existCheck.bindLong(1, place.getId());
			long cnt = existCheck.simpleQueryForLong();
			return cnt > 0;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Checking of place:" + place + " failed", e);
		}
		return false;
	}

	/**
	 * Reads every GROUP_TYPE_LABELS row into a set. A row that throws is reported to BugSense and
	 * skipped while the loop continues, and an unavailable database or failed query gives an empty
	 * or partial set.
	 */
	public Set<GroupType> loadGroupTypes() {
		Cursor execList = null;
		Set<GroupType> ret = new HashSet<GroupType>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer == null)
			return ret;
		try {
			execList = databaseContainer.getDatabase().query(GROUP_TYPE_LABELS_TABLE,
					new String[] { COLUMN_ID, COLUMN_LABEL }, null, null, null, null, null, null);
			execList.moveToFirst();
			while (execList != null && !execList.isClosed() && !execList.isAfterLast()) {
				try {
					ret.add(new GroupType(execList.getInt(0), execList.getString(1)));
				} catch (Throwable e) {
					BugSenseHandler.sendExceptionMessage("Catched error","Strange null with cursor. Cursor is:" + execList, new MobiTripException(e));
				}
				execList.moveToNext();
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Group loading failed", e);
		} finally {
			if (execList != null && !execList.isClosed()) {
				execList.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Smallest ID in PLACES through min(ID). Returns 0 when no database container is available or
	 * the query fails.
	 */
	public int getMinPlaceId() {
		Cursor execList = null;
		int ret = 0;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer == null)
			return ret;
		try {
			execList = databaseContainer.getDatabase().query(PLACES_TABLE, new String[] { "min(ID)" }, null, null,
					null, null, null, null);
			execList.moveToFirst();
			while (execList != null && !execList.isAfterLast()) {
				ret = execList.getInt(0);
				execList.moveToNext();
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Group loading failed", e);
		} finally {
			if (execList != null && !execList.isClosed()) {
				execList.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Unlike getMinPlaceId, this has no catch, so query failures reach the caller; the finally
	 * block still closes the cursor and releases the lock.
	 */
	public int getMinParentPlaceId() {
		Cursor execList = null;
		int ret = 0;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer == null)
			return ret;
		try {
			execList = databaseContainer.getDatabase().query(PLACES_TABLE, new String[] { "min(PARENT_ID)" }, null,
					null, null, null, null, null);
			execList.moveToFirst();
			while (execList != null && !execList.isAfterLast()) {
				ret = execList.getInt(0);
				execList.moveToNext();
			}
			execList.close();
		} finally {
			if (execList != null && !execList.isClosed()) {
				execList.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Every place type label as a PlaceType set; exceptions reach the caller after the lock is
	 * released.
	 */
	public Set<PlaceType> getPlaceTypes() {
		Cursor execList = null;
		Set<PlaceType> ret = new HashSet<PlaceType>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer == null)
			return ret;
		try {
			execList = databaseContainer.getDatabase().query(PLACE_TYPE_LABELS_TABLE,
					new String[] { COLUMN_ID, COLUMN_LABEL }, null, null, null, null, null, null);
			execList.moveToFirst();
			while (execList != null && !execList.isClosed() && !execList.isAfterLast())
				{ret.add(new PlaceType(execList.getInt(0), execList.getString(1)));
				execList.moveToNext();}
			execList.close();
		} finally {
			if (execList != null && !execList.isClosed()) {
				execList.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Ids in cursor order, with no filter; exceptions reach the caller after clean-up.
	 */
	public List<Integer> getAllPlacesId() {
		Cursor execList = null;
		List<Integer> ret = new ArrayList<Integer>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer == null)
			return ret;
		try {
			execList = databaseContainer.getDatabase().query(PLACES_TABLE, new String[] { COLUMN_ID }, null, null,
					null, null, null, null);
			execList.moveToFirst();
			while (execList != null && !execList.isClosed() && !execList.isAfterLast())
				{ret.add(execList.getInt(0));
				execList.moveToNext();}
			execList.close();
		} finally {
			if (execList != null && !execList.isClosed()) {
				execList.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	/**
	 * Passes a one-element list through removePlaces.
	 */
	public boolean removePlace(MTPlace place, final boolean clearResources) {
		return removePlaces(Arrays.asList(place), clearResources);
	}

	public boolean removePlacesById(final List<Integer> placesId, final boolean clearResources) {
		return removePlacesById(placesId, clearResources, null, null);
	}

	/**
	 * Deletes the given places from PLACES and from the event, group, tag, text and
	 * picture-description tables inside one transaction, so either all six deletes commit or none
	 * do. A null or empty list returns true without touching the database. The ids are joined into
	 * an in-list, so [3, 7, 9] becomes "3,7,9". Returns false when the database is unavailable or
	 * any step throws.
	 */
	public boolean removePlacesById(final List<Integer> placesId, final boolean clearResources,
			final ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
		if (placesId == null || placesId.size() == 0)
			return true;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		boolean success = false;
		if (databaseContainer != null) {
			final List<Pair<String, String>> artefact = new ArrayList<Pair<String, String>>();
			Cursor execList = null;
			try {
				StringBuilder sbids = new StringBuilder();
				for (int i = 0; i < placesId.size(); i++) {
					sbids.append(placesId.get(i));
					if (i < placesId.size() - 1) {
						sbids.append(",");
					}
				}
				String allIds = sbids.toString();
				databaseContainer.getDatabase().beginTransaction();
				// File names are read before the rows go, because the clean-up task below still
				// needs them after the delete.
				execList = databaseContainer.getDatabase().rawQuery(
						"select " + COLUMN_TEXT_FILE_NAME + "," + COLUMN_AUDIO_FILE_NAME + " from " + PLACES_TABLE
								+ " where " + COLUMN_ID + " in (" + allIds + ")", new String[] {});
				execList.moveToFirst();
				while (execList != null && !execList.isAfterLast()) {
					artefact.add(new Pair<String, String>(execList.getString(0), execList.getString(1)));
					execList.moveToNext();
				}
				execList.close();
				databaseContainer.getDatabase().execSQL("delete from " + PLACES_TABLE + " where " + COLUMN_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().execSQL("delete from " + TABLE_EVENT + " where " + COLUMN_PLACE_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().execSQL("delete from " + TABLE_PLACE_TO_GROUP + " where " + COLUMN_PLACE_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().execSQL("delete from " + TABLE_TAG_TO_PLACE + " where " + COLUMN_PLACE_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().execSQL("delete from " + TABLE_PLACE_TEXT + " where " + COLUMN_PLACE_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().execSQL("delete from " + TABLE_PICTURE_DESCRIPTION + " where " + COLUMN_PICTURE_ID + " in (+ " + allIds + ")");
				databaseContainer.getDatabase().setTransactionSuccessful();
				
				// Without clean-up, progress jumps by the number of ids at once and the dialog
				// refresh is posted to the property handler; with clean-up, progress instead
				// advances per file pair inside the task.
				if(!clearResources&&progressStructure!=null){
					progressStructure.setProgress(progressStructure.getProgress()+placesId.size());
					MobiTripActivity.getPropertyHandler().post(new Runnable() {
						public void run() {
							progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);							
						}
					});
				}
				
				success = true;
				
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Ids remove files", e);
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				if (execList != null && !execList.isClosed()) {
					execList.close();
				}
				releaseDatabaseLock();
			}
			// Clean-up starts only after the transaction has committed and the lock has been
			// released. It runs in an AsyncTask, so the caller does not wait for the file deletes.
			if (success && clearResources) {
				AsyncTask<Void, ProgressStructure, Void> clearResourcesTask = new AsyncTask<Void, ProgressStructure, Void>() {

					@Override
					protected Void doInBackground(Void... args) {
						try {
							for (int i = 0; i < placesId.size(); i++) {
								// delete graphic icon file
								for (ImageType imageType : ImageType.values()) {
									File icon = new File(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR + "/p"
											+ placesId.get(i) + imageType.getPostFix() + "." + "igz");
									icon.delete();
									icon = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED+ "/p"
											+ placesId.get(i) + imageType.getPostFix() + "." + "igz", simpleProgramMode));
									icon.delete();
								}
								// Picture numbers 0 to 9 are tried for every place, and missing
								// files are passed over the same way.
								for (int pNr = 0; pNr < 10; pNr++) {
									File file = MTEvent.getPictureFile(placesId.get(i), simpleProgramMode, pNr);
									file.delete();
								}
							}
							// Only the audio file of each pair (second) is deleted here; the text
							// file name (first) is not used. Progress moves by one per pair and is
							// published to onProgressUpdate.
							for (Pair<String, String> text : artefact) {
								if (text.second != null) {
									File file = new File(AppUtils.getProgramModePath(
											DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED,
											simpleProgramMode), text.second);
									file.delete();
								}
								if (progressStructure != null) {
									progressStructure.setProgress(progressStructure.getProgress() + 1);
									publishProgress(progressStructure);
								}
							}
						} catch (Exception e) {
							MTLog.e(AppUtils.getTag(this), "Ids remove files", e);
						}
						return null;
					}

					// Runs on the UI thread as AsyncTask's progress callback and uses only the
					// first structure passed.
					protected void onProgressUpdate(ProgressStructure... params) {
						if (params.length > 0 && progressDialog != null)
							progressDialog.updateProgress(params[0], ProgressStructure.StructureStatus.INSTALLING);
					}

				};
				clearResourcesTask.execute();
			}
		}
		return success;

	}

	/**
	 * Collects the ids in list order and removes them with the chosen clean-up setting.
	 */
	public boolean removePlaces(List<MTPlace> places, final boolean clearResources) {
		List<Integer> ids = new ArrayList<Integer>();
		for (MTPlace place : places) {
			ids.add(place.getId());
		}
		return removePlacesById(ids, clearResources);
	}

	/**
	 * Deletes group labels by id in one transaction, one delete per id. Progress advances by one
	 * per id, and each step posts a dialog refresh to the property handler. Nothing is caught: a
	 * failure rolls the transaction back in finally, releases the lock and reaches the caller.
	 */
	public boolean removeGroupsById(List<Integer> placesId, final ProgressStructure progressStructure,
			final InstallProgressDialog progressDialog) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		boolean success = false;
		if (databaseContainer != null) {
			try {
				databaseContainer.getDatabase().beginTransaction();
				for (Integer mtPlace : placesId) {
					databaseContainer.getDatabase().delete(GROUP_TYPE_LABELS_TABLE, COLUMN_ID + " = ?",
							new String[] { mtPlace + "" });
					if (progressStructure != null) {
						progressStructure.setProgress(progressStructure.getProgress() + 1);
						if (progressDialog != null)
							MobiTripActivity.getPropertyHandler().post(new Runnable() {
								public void run() {
									progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);

								}
							});
					}
				}
				success = true;
				databaseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Same pattern as removeGroupsById, applied to PLACE_TYPE_LABELS rows.
	 */
	public boolean removePlacesTypeById(List<Integer> placesId, final ProgressStructure progressStructure,
			final InstallProgressDialog progressDialog) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		boolean success = false;
		if (databaseContainer != null) {
			try {
				databaseContainer.getDatabase().beginTransaction();
				for (Integer placeTypeId : placesId) {
					databaseContainer.getDatabase().delete(PLACE_TYPE_LABELS_TABLE, COLUMN_ID + " = ?",
							new String[] { placeTypeId + "" });
					if (progressStructure != null) {
						progressStructure.setProgress(progressStructure.getProgress() + 1);
						if (progressDialog != null)
							MobiTripActivity.getPropertyHandler().post(new Runnable() {
								public void run() {
									progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);

								}
							});
					}
				}
				success = true;
				databaseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Keeps only the GroupType of each pair, so group types that repeat across pairs are written
	 * once, per GroupType equality.
	 */
	public boolean addOrUpdatePairGroupTypes(Set<Pair<GroupType, Integer>> markerGroups) {
		Set<GroupType> groupTypes = new HashSet<GroupType>();
		for (Pair<GroupType, Integer> groupType : markerGroups) {
			groupTypes.add(groupType.first);
		}
		return addOrUpdateGroupTypes(groupTypes);
	}

	/**
	 * Inserts or updates each label under one transaction, with the helpers joining it (flag
	 * false). The first failing add or update returns false, and finally then ends the transaction
	 * without marking it successful, which rolls back every label of the call.
	 */
	public boolean addOrUpdateGroupTypes(Set<GroupType> groupTypes) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				databaseContainer.getDatabase().beginTransaction();
				for (GroupType groupType : groupTypes) {
					if (exist(groupType, databaseContainer)) {
						if (!updateGroupType(groupType, false)) {
							return success;
						}
					} else {
						if (!addGroupType(groupType, false)) {
							return success;
						}
					}
				}
				success = true;
				databaseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Same add-or-update flow as addOrUpdateGroupTypes, for place type labels.
	 */
	public boolean addOrUpdatePlaceTypes(List<PlaceType> placeTypes) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				databaseContainer.getDatabase().beginTransaction();
				for (PlaceType placeType : placeTypes) {
					if (exist(placeType, databaseContainer)) {
						if (!updatePlaceType(placeType, false)) {
							return success;
						}
					} else {
						if (!addPlaceType(placeType, false)) {
							return success;
						}
					}
				}
				success = true;
				databaseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Fills locationDetails with the bounding box of places whose POINT_ZOOM_LEVEL is at most 9.
	 * The values are passed as min lon, min lat, max lon, max lat, taken from cursor columns 3, 2,
	 * 1 and 0. The aggregate query returns a single row, so the loop runs at most once; errors are
	 * logged and leave locationDetails unchanged.
	 */
	public synchronized void updateLocationDetails(ProgramLocationDetails locationDetails) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		Cursor execList = null;
		if (databaseContainer != null) {
			try {
				execList = databaseContainer.getDatabase().rawQuery(SELECT_PROGRAM_LOCATION_STATEMET,
						new String[] { String.valueOf(9) });
				execList.moveToFirst();
				while (execList != null && !execList.isAfterLast()) {
					locationDetails.set(execList.getLong(3), execList.getLong(2), execList.getLong(1),
							execList.getLong(0));
					break;
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error for program location");
			} finally {
				if (execList != null)
					execList.close();
				releaseDatabaseLock();
			}
		}
	}

	/**
	 * Distinct tag ids across all places. The result is empty when no database is available or the
	 * read fails.
	 */
	public Set<Integer> readAllAssignedTags() {
		Cursor execList = null;
		Set<Integer> ret = new HashSet<Integer>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null)
			try {
				execList = databaseContainer.getDatabase().rawQuery(SELECT_ALL_ASSIGENED_TAGS_STATEMET,
						new String[] {});
				execList.moveToFirst();
				while (execList != null && !execList.isAfterLast()) {
					int tagId = execList.getInt(0);
					ret.add(tagId);
					execList.moveToNext();
				}
				return ret;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Groups loading failed", e);
			} finally {
				if (execList != null)
					execList.close();
				releaseDatabaseLock();
			}
		return ret;
	}

	/**
	 * Builds one SimpleGroupRankingStructure per place from its PLACE_TO_GROUP rows. A place in
	 * two groups gets two addRankings calls, each with group id, ranking value and child ranking
	 * value, on the same structure. On failure the structures gathered so far are returned.
	 */
	public Map<Integer, SimpleGroupRankingStructure> getAllSimpleGroupStructures() {
		Cursor execList = null;
		Map<Integer, SimpleGroupRankingStructure> groupRankings = new HashMap<Integer, SimpleGroupRankingStructure>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null)
			try {
				execList = databaseContainer.getDatabase().rawQuery(SELECT_ALL_SIMPLE_GROUP_STRUCTURES_STATEMET,
						new String[] {});
				execList.moveToFirst();
				while (execList != null && !execList.isAfterLast()) {
					int placeId = execList.getInt(0);
					SimpleGroupRankingStructure strucutre = groupRankings.get(placeId);
					if (strucutre == null) {
						strucutre = new SimpleGroupRankingStructure(placeId);
						groupRankings.put(placeId, strucutre);
					}
					strucutre.addRankings(execList.getInt(1), execList.getInt(2), execList.getInt(3));
					execList.moveToNext();
				}
				return groupRankings;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Groups loading failed", e);
			} finally {
				if (execList != null)
					execList.close();
				releaseDatabaseLock();
			}
		return groupRankings;
	}
	
	/**
	 * Fills in PLACE_TEXT for places that have a text file name but no text.
	 * AppUtils.extractNumber turns the file name into a source place id, and that place's TEXT is
	 * copied. For example, place 12 whose file name yields 5 gets the row (12, text of place 5),
	 * and if place 5 has no text the copied value is NULL. Names that yield no number are skipped.
	 * The method always returns true; exceptions roll back and reach the caller.
	 */
	public boolean alignPlacesTexts(){
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null){
			Cursor rawQuery = null;
			try{
				databaseContainer.getDatabase().beginTransaction();
				SparseArray<String> missingTextMap = new SparseArray<String>();
				// TEXT is null both when the left join finds no row and when a row holds NULL, so
				// both cases are picked up.
				String sqlQuery = "select "+ COLUMN_ID+","+COLUMN_TEXT_FILE_NAME+" from "+PLACES_TABLE+" left join "+TABLE_PLACE_TEXT+" on "+COLUMN_ID+" = "+COLUMN_PLACE_ID +" where "+COLUMN_TEXT+" is null "+" and "+ COLUMN_TEXT_FILE_NAME+" is not null" ;
				rawQuery = databaseContainer.getDatabase().rawQuery(sqlQuery, new String[] {});
				rawQuery.moveToFirst();
				while (rawQuery != null&&!rawQuery.isAfterLast()) {
					Integer placeId = rawQuery.getInt(0);
					String fileName = rawQuery.getString(1);
					missingTextMap.put(placeId, fileName);
					rawQuery.moveToNext();
				}
				for(int i=0;i<missingTextMap.size();i++){
					Integer placeId = missingTextMap.keyAt(i);
					String fileName = missingTextMap.valueAt(i);
					Integer sourceId = AppUtils.extractNumber(fileName);
					if(placeId==null||sourceId==null)
						continue;
					// The delete removes a NULL-text row the join may have matched, so the place
					// ends with a single text row.
					databaseContainer.getDatabase().execSQL("delete from "+TABLE_PLACE_TEXT+" where "+COLUMN_PLACE_ID+" = "+ placeId);
					databaseContainer.getDatabase().execSQL("insert into "+TABLE_PLACE_TEXT+" values ("+placeId+",(select "+ COLUMN_TEXT+" from "+TABLE_PLACE_TEXT+" where "+COLUMN_PLACE_ID+" = "+ sourceId+"))");
				}
				databaseContainer.getDatabase().setTransactionSuccessful();
			}finally{
			if (databaseContainer.getDatabase().inTransaction()) {
				databaseContainer.getDatabase().endTransaction();
			}
			if (rawQuery != null)
				rawQuery.close();
			releaseDatabaseLock();
			}
		}
		return true;
	}

	/**
	 * Writes a batch in one transaction. Each place is updated when its ID exists and inserted
	 * otherwise, and then its tag rows are replaced. The per-place helpers run with their
	 * own-transaction flag off and join this transaction. If any place fails, the method returns
	 * false before setTransactionSuccessful, and finally rolls back every place written in the
	 * call.
	 */
	public boolean addOrUpdatePlaces(List<MTPlace> places) {
		boolean success = false;
		DatabaseContainer databseContainer = getDatabaseAndLock();
		if (databseContainer != null) {
			try {
				databseContainer.getDatabase().beginTransaction();
				for (MTPlace place : places) {
					if (exist(place, databseContainer)) {
						if (!updatePlace(place, false))
							return success;
					} else {
						if (!addPlace(place, false))
							return success;
					}
					this.addOrUpdateFullPlaceTags(place.getId(), place.getTagsId(), place.getOnMapTag());
				}
				success = true;
				databseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databseContainer.getDatabase().inTransaction()) {
					databseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}

		}
		return success;
	}

	/**
	 * An MTEvent is an MTPlace, so events go through the same batch; addPlace and updatePlace also
	 * write the EVENT row for them.
	 */
	public boolean addOrUpdateEvent(List<MTEvent> events) {
		List<MTPlace> places = new ArrayList<MTPlace>();
		places.addAll(events);
		return addOrUpdatePlaces(places);
	}

	/**
	 * With b true the insert runs in its own transaction; batch callers pass false and rely on
	 * theirs. Failures are logged and return false.
	 */
	private boolean addPlaceType(PlaceType placeType, boolean b) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteStatement insertPlaceType = databaseContainer
						.getStatement(PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT);
				insertPlaceType.bindLong(1, placeType.getTypeId());
				insertPlaceType.bindString(2, placeType.getLabel());
				if (b)
					databaseContainer.getDatabase().beginTransaction();
				insertPlaceType.execute();
				if (b)
					databaseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception execution) {
				MTLog.e(AppUtils.getTag(this), "Insert of place:" + placeType + " failed", execution);
			} finally {
				if (b && databaseContainer.getDatabase().inTransaction())
					databaseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Same flag rule as addPlaceType; the label is bound at index 1 and the id at index 2,
	 * following the update statement.
	 */
	private boolean updatePlaceType(PlaceType placeType, boolean b) {
		boolean success = false;
		DatabaseContainer databseContainer = getDatabaseAndLock();
		if (databseContainer != null) {
			try {
				SQLiteStatement updatePlaceType = databseContainer
						.getStatement(PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT);
				updatePlaceType.bindString(1, placeType.getLabel());
				updatePlaceType.bindLong(2, placeType.getTypeId());
				if (b)
					databseContainer.getDatabase().beginTransaction();
				updatePlaceType.execute();
				if (b)
					databseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of place:" + placeType + " failed", e);
			} finally {
				if (b && databseContainer.getDatabase().inTransaction())
					databseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Insert counterpart for group labels, with the same own-transaction flag.
	 */
	private boolean addGroupType(GroupType groupType, boolean b) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteStatement insertGroupType = databaseContainer
						.getStatement(GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT);
				insertGroupType.bindLong(1, groupType.getId());
				insertGroupType.bindString(2, groupType.getLabel());
				if (b)
					databaseContainer.getDatabase().beginTransaction();
				insertGroupType.execute();
				if (b)
					databaseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception execution) {
				MTLog.e(AppUtils.getTag(this), "Insert of group:" + groupType + " failed", execution);
			} finally {
				if (b && databaseContainer.getDatabase().inTransaction())
					databaseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Update counterpart for group labels; the label is bound first and the id second.
	 */
	private boolean updateGroupType(GroupType groupType, boolean b) {
		boolean success = false;
		DatabaseContainer databseContainer = getDatabaseAndLock();
		if (databseContainer != null) {
			try {
				SQLiteStatement updateGroupType = databseContainer
						.getStatement(GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT);
				updateGroupType.bindString(1, groupType.getLabel());
				updateGroupType.bindLong(2, groupType.getId());
				if (b)
					databseContainer.getDatabase().beginTransaction();
				updateGroupType.execute();
				if (b)
					databseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of group:" + groupType + " failed", e);
			} finally {
				if (b && databseContainer.getDatabase().inTransaction())
					databseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Public single insert that opens its own transaction.
	 */
	public boolean addPlace(MTPlace place) {
		return addPlace(place, true);
	}

	/**
	 * Keeps the derived child rankings consistent after a place is written. It first pushes this
	 * place's max group ranking and general ranking up into its parent, raising the parent's
	 * values only when they are -1 or lower, and then recomputes this place's own child values
	 * from its current children. It must run after updateGroups, which deletes and re-creates this
	 * place's PLACE_TO_GROUP rows that the recompute then fills. Exceptions are not caught here
	 * and reach addPlace or updatePlace.
	 */
	private void updateRankings(MTPlace place) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteStatement updateTypeRankingChild = databaseContainer
						.getStatement(UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD);
				updateTypeRankingChild.bindLong(1, place.getMaxGroupRanking());
				updateTypeRankingChild.bindLong(2, place.getParentId());
				updateTypeRankingChild.bindLong(3, place.getMaxGroupRanking());
				SQLiteStatement updateTypeRankingPoint = databaseContainer
						.getStatement(UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT);
				updateTypeRankingPoint.bindLong(1, place.getId());
				updateTypeRankingPoint.bindLong(2, place.getId());
				updateTypeRankingPoint.bindLong(3, place.getId());
				SQLiteStatement updateGeneralRankingChild = databaseContainer
						.getStatement(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD);
				updateGeneralRankingChild.bindLong(1, place.getGeneralRanking());
				updateGeneralRankingChild.bindLong(2, place.getParentId());
				updateGeneralRankingChild.bindLong(3, place.getGeneralRanking());
				SQLiteStatement updateGeneralRankingPoint = databaseContainer
						.getStatement(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT);
				updateGeneralRankingPoint.bindLong(1, place.getId());
				updateGeneralRankingPoint.bindLong(2, place.getId());
				updateGeneralRankingPoint.bindLong(3, place.getId());

				updateTypeRankingChild.execute();
				updateTypeRankingPoint.execute();
				// For example, parent 7 holds CHILD_GENERAL_RANKING 30. Writing child 12 with
				// general ranking 50 raises it to 50, and if 12 has children ranked 10 and 40, its
				// own CHILD_GENERAL_RANKING becomes 40.
				updateGeneralRankingChild.execute();
				updateGeneralRankingPoint.execute();
			} finally {
				releaseDatabaseLock();
			}
		}
	}
	
	/**
	 * All deletes run before any insert, so several details sharing a picture id, such as sub ids
	 * 0 and 1 of picture 8, all survive; interleaving would let the second detail's delete remove
	 * the first's row. Each delete removes every row of that picture id, whatever its type.
	 * Everything runs in one transaction, and any failure rolls back and returns false.
	 */
	public boolean addOrUpdatePictureDescriptions(List<PictureDetail> pictureDetails){
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();	
		if (databaseContainer != null) {
			try {
				
				databaseContainer.getDatabase().beginTransaction();
				for (PictureDetail pictureDetail : pictureDetails) {
					databaseContainer.getDatabase().delete(TABLE_PICTURE_DESCRIPTION, COLUMN_PICTURE_ID + " = ?",
							new String[] { "" + pictureDetail.getId() });
				}
				for (PictureDetail pictureDetail : pictureDetails) {
					SQLiteStatement pictureDetailInsert = databaseContainer
							.getStatement(PICTURE_DETAILS_INSERT_STATEMENT);
					pictureDetailInsert.clearBindings();
					pictureDetailInsert.bindLong(1, pictureDetail.getId());
					pictureDetailInsert.bindLong(2, pictureDetail.getSubId());
					pictureDetailInsert.bindString(3, pictureDetail.getDescription());
					pictureDetailInsert.bindLong(4, pictureDetail.getPictureType().getTypeId());
					pictureDetailInsert.executeInsert();
				}
				databaseContainer.getDatabase().setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Picture details update failed", e);
			} finally {
				if (databaseContainer.getDatabase().inTransaction())
					databaseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
		
	}
	
	/**
	 * Rows matching one picture id and type, in cursor order. Errors reach the caller after the
	 * cursor is closed and the lock released.
	 */
	public List<PictureDetail> getPictureDetails(int pictureId, PictureDetail.PictureType pictureType) {
		List<PictureDetail> ret = new ArrayList<PictureDetail>();
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			Cursor execList = null;
			try {						
				execList = databaseContainer.getDatabase().rawQuery(
						"select " + COLUMN_PICTURE_ID + "," + COLUMN_PICTURE_SUB_ID + "," + COLUMN_PICTURE_DESCRIPTION + ","	+ COLUMN_PICTURE_TYPE +" from " + TABLE_PICTURE_DESCRIPTION + " where " + COLUMN_PICTURE_ID + " = ? and "+COLUMN_PICTURE_TYPE+" = ?",
						new String[] { Integer.toString(pictureId), Integer.toString(pictureType.getTypeId()) });
				execList.moveToFirst();
				while (execList != null && !execList.isAfterLast()) {
					PictureDetail pictureDetail = new PictureDetail(execList.getInt(0),execList.getInt(1),execList.getString(2),PictureDetail.PictureType.getPictureType(execList.getInt(3)));
					ret.add(pictureDetail);
					execList.moveToNext();
				}
			
			} finally {
				if (execList != null) {
					execList.close();
				}
				releaseDatabaseLock();
			}
		}
		return ret;
	}
	

	/**
	 * Replaces this place's group rows: it clears them, then inserts one row per (group id,
	 * ranking value) pair of getGroupTypes. It runs inside the caller's transaction, and
	 * exceptions propagate.
	 */
	private void updateGroups(MTPlace place) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			SQLiteStatement clearGroupTypes = databaseContainer.getStatement(GROUPS_TYPE_DELETE_STATEMENT);
			SQLiteStatement insertGroupType = databaseContainer.getStatement(GROUPS_TYPE_INSERT_STATEMENT);
			try {
				clearGroupTypes.bindLong(1, place.getId());
				clearGroupTypes.execute();
				for (Pair<Integer, Integer> groupType : place.getGroupTypes()) {
					insertGroupType.bindLong(1, place.getId());
					insertGroupType.bindLong(2, groupType.first);
					insertGroupType.bindLong(3, groupType.second);
					insertGroupType.executeInsert();
				}
			} finally {
				releaseDatabaseLock();
			}
		}
	}

	/**
	 * With insideTransaction true, this call opens, commits and ends its own transaction; with
	 * false it joins the caller's, as addOrUpdatePlaces does. After the PLACES insert it replaces
	 * the group rows, updates the rankings and, for an MTEvent, writes the EVENT row. SQL and
	 * other exceptions are logged and turn into false.
	 */
	private boolean addPlace(MTPlace place, boolean insideTransaction) {
		boolean success = false;
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteStatement insertPoints = databaseContainer.getStatement(PLACES_VIEW_INSERT_STATEMENT);
				insertPoints.bindLong(1, place.getId());
				insertPoints.bindLong(2, place.getParentId());
				// Coordinates are stored as the long values of MapUtils.getLon and getLat, the
				// same form requestPlaces compares in its rectangle.
				insertPoints.bindLong(3, MapUtils.getLon(place.getWgsLocation()));
				insertPoints.bindLong(4, MapUtils.getLat(place.getWgsLocation()));
				insertPoints.bindString(5, place.getLabel());
				// Missing audio or text file names and a missing source mode are bound as NULL
				// rather than left unbound.
				if (place.getAudioFileName() != null)
					insertPoints.bindString(6, place.getAudioFileName());
				else
					insertPoints.bindNull(6);
				if (place.getTextFileName() != null)
					insertPoints.bindString(7, place.getTextFileName());
				else
					insertPoints.bindNull(7);
				insertPoints.bindLong(8, place.getZoomLevel());
				insertPoints.bindLong(9, place.getMaxZoomLevel());
				insertPoints.bindLong(10, place.getMinZoomLevel());
				insertPoints.bindLong(11, place.getPlaceTypeId());
				insertPoints.bindLong(12, place.getGeneralRanking());
				insertPoints.bindLong(13, place.getEntityType().getTypeId());
				insertPoints.bindLong(14, place.isDistinguished() ? 1 : 0);
				insertPoints.bindLong(15, place.getAltitiude());
				if (place.getSourceProgramMode() != null)
					insertPoints.bindString(16, place.getSourceProgramMode().getSignature());
				else
					insertPoints.bindNull(16);
				
				if (insideTransaction)
					databaseContainer.getDatabase().beginTransaction();
				insertPoints.executeInsert();
				// Group rows must exist before updateRankings, whose recompute writes this place's
				// group rows.
				updateGroups(place);
				updateRankings(place);
				if (place instanceof MTEvent) {
					MTEvent event = (MTEvent) place;
					addOrUpdate(event);
				}
				if (insideTransaction)
					databaseContainer.getDatabase().setTransactionSuccessful();
				success = true;

			} catch (SQLException e) {
				MTLog.e(AppUtils.getTag(this), "Addition of place:" + place + " failed", e);
			}

			catch (Exception execution) {
				MTLog.e(AppUtils.getTag(this), "Addition of place:" + place + " failed", execution);
			} finally {
				if (insideTransaction && databaseContainer.getDatabase().inTransaction()) {
					databaseContainer.getDatabase().endTransaction();
				}
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Same flow as addPlace, using the update statement whose ID placeholder comes last. An id
	 * without a row updates nothing, and the call still goes on to groups, rankings and the event
	 * row.
	 */
	private boolean updatePlace(MTPlace place, boolean insideTransaction) {
		boolean success = false;
		DatabaseContainer databseContainer = getDatabaseAndLock();
		if (databseContainer != null) {
			try {
				SQLiteStatement updatePoint = databseContainer.getStatement(PLACES_VIEW_UPDATE_STATEMENT);
				updatePoint.bindLong(1, place.getParentId());
				updatePoint.bindLong(2, MapUtils.getLon(place.getWgsLocation()));
				updatePoint.bindLong(3, MapUtils.getLat(place.getWgsLocation()));
				updatePoint.bindString(4, place.getLabel());
				if (place.getAudioFileName() != null)
					updatePoint.bindString(5, place.getAudioFileName());
				else
					updatePoint.bindNull(5);
				if (place.getTextFileName() != null)
					updatePoint.bindString(6, place.getTextFileName());
				else
					updatePoint.bindNull(6);
				updatePoint.bindLong(7, place.getZoomLevel());
				updatePoint.bindLong(8, place.getMaxZoomLevel());
				updatePoint.bindLong(9, place.getMinZoomLevel());
				updatePoint.bindLong(10, place.getPlaceTypeId());
				updatePoint.bindLong(11, place.getGeneralRanking());
				updatePoint.bindLong(12, place.getEntityType().getTypeId());
				updatePoint.bindLong(13, place.isDistinguished() ? 1 : 0);
				updatePoint.bindLong(14, place.getAltitiude());
				if (place.getSourceProgramMode() != null)
					updatePoint.bindString(15, place.getSourceProgramMode().getSignature());
				else
					updatePoint.bindNull(15);
				updatePoint.bindLong(16, place.getId());
				if (insideTransaction)
					databseContainer.getDatabase().beginTransaction();
				updatePoint.execute();
				updateGroups(place);
				updateRankings(place);
				if (place instanceof MTEvent) {
					MTEvent event = (MTEvent) place;
					addOrUpdate(event);
				}

				if (insideTransaction)
					databseContainer.getDatabase().setTransactionSuccessful();
				success = true;

			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of place:" + place + " failed", e);
			} finally {
				if (insideTransaction && databseContainer.getDatabase().inTransaction())
					databseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
		return success;
	}

	/**
	 * Writes the EVENT row keyed by the event id, inserting it or updating it depending on
	 * exist(event). It always begins a transaction, which nests inside the caller's when one is
	 * open; an Android inner transaction ended without success marks the outer one as failed as
	 * well. Exceptions propagate to addPlace or updatePlace.
	 */
	private void addOrUpdate(MTEvent event) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				databaseContainer.getDatabase().beginTransaction();

				if (!exist(event)) {
					SQLiteStatement eventInsert = databaseContainer.getStatement(EVENT_INSERT_STATEMENT);
					eventInsert.bindLong(1, event.getEventId());
					eventInsert.bindLong(2, event.getStartTime());
					eventInsert.bindLong(3, event.getEndTime());
					eventInsert.bindLong(4, event.getEventParentId());
					// Stores the place mode id of the event's parent program mode; loadMyPlces
					// rebuilds that mode from this mode's program and language.
					eventInsert.bindLong(5, event.getEventParentProgramMode().getPlaceModeId());
					eventInsert.execute();
				} else {
					SQLiteStatement eventInsert = databaseContainer.getStatement(EVENT_UPDATE_STATEMENT);
					eventInsert.bindLong(1, event.getStartTime());
					eventInsert.bindLong(2, event.getEndTime());
					eventInsert.bindLong(3, event.getEventParentId());
					eventInsert.bindLong(4, event.getEventParentProgramMode().getPlaceModeId());
					eventInsert.bindLong(5, event.getEventId());
					eventInsert.execute();
				}
				databaseContainer.getDatabase().setTransactionSuccessful();
			} finally {
				if (databaseContainer.getDatabase().inTransaction())
					databaseContainer.getDatabase().endTransaction();
				releaseDatabaseLock();
			}
		}
	}

	/**
	 * Takes and releases its own lock within the caller's. A failed count is read as false, which
	 * leads to an insert.
	 */
	private boolean exist(MTEvent event) {
		DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteStatement existCheck = databaseContainer.getStatement(EXIST_EVENT_STATEMENT);
				existCheck.bindLong(1, event.getEventId());
				long cnt = existCheck.simpleQueryForLong();
				return cnt > 0;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking of event:" + event.getEventId() + " failed", e);
			} finally {
				releaseDatabaseLock();
			}
		}
		return false;
	}

	/**
	 * Uses its caller's container and lock. A failed count is logged and read as false, so
	 * addOrUpdatePlaceTypes then tries an insert.
	 */
	private boolean exist(PlaceType placeType, DatabaseContainer databaseContainer) {
		SQLiteStatement existCheck = null;
		try {
			existCheck = databaseContainer.getStatement(EXIST_PLACE_TYPE_LABELS_STATEMENT);
			existCheck.bindLong(1, placeType.getTypeId());
			long cnt = existCheck.simpleQueryForLong();
			return cnt > 0;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Checking of type:" + placeType + " failed", e);
		}
		return false;
	}

	/**
	 * Like the place type check, this runs under the caller's lock and leaves it held.
	 */
	private boolean exist(GroupType groupType, DatabaseContainer databaseContainer) {
		SQLiteStatement existCheck = null;
		try {
			existCheck = databaseContainer.getStatement(EXIST_GROUPS_TYPE_LABELS_STATEMENT);
			existCheck.bindLong(1, groupType.getId());
			long cnt = existCheck.simpleQueryForLong();
			return cnt > 0;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Checking of type:" + groupType + " failed", e);
		}
		return false;
	}

	/**
	 * No ranking or distance filter applies, so hidden or distant places are still returned; the
	 * result is null when the id is absent.
	 */
	public MTPlace getFullPlace(int placeId, PlacesPreferences placesPreferences) {
		return getPlace(placeId, false, placesPreferences);
	}

	/**
	 * Looks up the parent by PARENT_ID with the same unfiltered load, giving null when that id has
	 * no row.
	 */
	public MTPlace getParent(MTPlace point, PlacesPreferences placesPreferences) {
		return getPlace(point.getParentId(), false, placesPreferences);
	}
	
	/**
	 * Places carrying the given tag, found by a subquery on TAG_TO_PLACE, with no ranking or
	 * distance filter. A package size of -1 means one package at the end. Returns null rather than
	 * an empty list when nothing matches.
	 */
	public List<MTPlace> getPlaceByTags(final int tagId, PlacesPreferences placesPreferences) {
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		String sql = PlaceDAO.PLACE_SELECT + " where " + PlaceDAO.COLUMN_ID+" in ( select "+PlaceDAO.COLUMN_PLACE_ID+" from "+PlaceDAO.TABLE_TAG_TO_PLACE+" where "+PlaceDAO.COLUMN_TAG_ID+ " = "+ tagId+")";
		loadMyPlces(-1, sql, new PlaceConsumer() {

			public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
				ret.addAll(places);
				return true;
			}

			public int getPlacesPackageSize() {
				return -1;
			}

		}, placesPreferences, null, databaseCache, false, false,false, -1);
		if(ret==null||ret.size()==0)
			return null;
		return ret;
	}
	
	/**
	 * The package size is one more than the number of ids. loadMyPlces sends an intermediate
	 * package only after more rows than that, which the in-list cannot produce, so everything
	 * arrives in the final package: 3 ids give size 4 and at most 3 rows. A null or empty list
	 * returns an empty list without a query.
	 */
	public List<MTPlace> getFullPlaces(final List<Integer> placeIds, PlacesPreferences placesPreferences) {
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		if (placeIds == null || placeIds.size() == 0)
			return ret;
		StringBuilder sql = new StringBuilder();
		sql.append(PlaceDAO.PLACE_SELECT);
		sql.append(" where " + PlaceDAO.COLUMN_ID + " in (");
		for (int i = 0; i < placeIds.size(); i++) {
			sql.append(placeIds.get(i));
			if (i < placeIds.size() - 1)
				sql.append(",");
		}
		sql.append(")");
		loadMyPlces(-1, sql.toString(), new PlaceConsumer() {

			public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
				ret.addAll(places);
				return true;
			}

			public int getPlacesPackageSize() {
				return placeIds.size() + 1;
			}

		}, placesPreferences, null, databaseCache, false, false, false, -1);
		return ret;
	}

	private MTPlace getPlace(int id, boolean checkRanking, PlacesPreferences placesPreferences) {
		String sql = PlaceDAO.PLACE_SELECT + " where " + PlaceDAO.COLUMN_ID + " = " + id;
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		loadMyPlces(-1, sql, new PlaceConsumer() {

			public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
				ret.addAll(places);
				return true;
			}

			public int getPlacesPackageSize() {
				return -1;
			}

		}, placesPreferences, null, databaseCache, checkRanking, false, false, 1);
		// The query matches a single ID, and the limit of 1 stops reading early in any case.
		return ret == null || ret.size() == 0 ? null : ret.get(0);
	}

	/**
	 * Passes a limit of 1, so the load stops once a second child has been accepted; only whether
	 * the set is non-empty is used.
	 */
	public boolean hasChildren(MTPlace mtPoint, PlacesPreferences placesPreferences) {
		return getChildren(mtPoint, 1, placesPreferences).size() > 0;
	}

	public Set<MTPlace> getChildren(MTPlace mtPoint, PlacesPreferences placesPreferences) {
		return (getChildren(mtPoint, -1, placesPreferences));
	}

	/**
	 * Children are rows whose PARENT_ID equals the place id. They are narrowed in SQL by
	 * getPlacesCriteria without zoom and then in memory by fulfillRankings. A null place gives an
	 * empty set.
	 */
	private Set<MTPlace> getChildren(MTPlace mtPoint, int resReturn, PlacesPreferences placesPreferences) {
		final Set<MTPlace> ret = new HashSet<MTPlace>();
		if (mtPoint != null) {
			StringBuilder sql = new StringBuilder();
			sql.append(PlaceDAO.PLACE_SELECT);
			sql.append(" where " + PlaceDAO.COLUMN_PARENT_ID + " = " + mtPoint.getId());
			// getPlacesCriteria can return null, and a condition is appended only when there is
			// one.
			String opc = getPlacesCriteria(placesPreferences, false);
			if (opc != null) {
				sql.append(" and " + opc);
			}
			loadMyPlces(-1, sql.toString(), new PlaceConsumer() {
				public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
					ret.addAll(places);
					return true;
				}

				public int getPlacesPackageSize() {
					return -1;
				}
			}, placesPreferences, null, databaseCache, true, false, false, resReturn);
		}
		return ret;
	}

	public Set<MTEvent> getPlaceEvent(MTPlace mtPoint, PlacesPreferences placesPreferences) {
		return getPlaceEvent(mtPoint, -1, placesPreferences);
	}

	public boolean hasEvent(MTPlace mtPoint, PlacesPreferences placesPreferences) {
		return getPlaceEvent(mtPoint, 1, placesPreferences).size() > 0;
	}

	/**
	 * Matches rows by EVENT_PARENT_ID and keeps only those built as MTEvent, so rows with another
	 * entity type are dropped.
	 */
	private Set<MTEvent> getPlaceEvent(MTPlace mtPoint, int resReturn, PlacesPreferences placesPreferences) {
		final Set<MTEvent> ret = new HashSet<MTEvent>();
		if (mtPoint != null) {
			String sql = PlaceDAO.PLACE_SELECT + " where " + PlaceDAO.COLUMN_EVENT_PARENT_ID + " = " + mtPoint.getId();
			loadMyPlces(-1, sql, new PlaceConsumer() {
				public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
					for (MTPlace place : places) {
						if (place instanceof MTEvent)
							ret.add((MTEvent) place);
					}
					return true;
				}

				public int getPlacesPackageSize() {
					return -1;
				}

			}, placesPreferences, null, databaseCache, false, false, false, resReturn);

		}
		return ret;
	}
	/**
	 * Loads all places, optionally filtered by the ranking criteria.
	 */
	public Set<MTPlace> getAll(boolean checkCriteria, boolean removeHidden, PlacesPreferences placesPreferences) {
		final Set<MTPlace> ret = new HashSet<MTPlace>();
		StringBuilder sql = new StringBuilder();
		sql.append(PlaceDAO.PLACE_SELECT);
		// checkCriteria drives both the ranking check and the favorite-minimum flag, so failing
		// places are dropped outright instead of being kept as parents of shown places.
		// removeHidden becomes loadMyPlces' distance-check flag.
		loadMyPlces(-1, sql.toString(), new PlaceConsumer() {
			public boolean consumePlaces(int reqestId, final Collection<MTPlace> places, final boolean lastPackage) {
				ret.addAll(places);
				return true;
			}

			public int getPlacesPackageSize() {
				return -1;
			}
		}, placesPreferences, null, databaseCache, checkCriteria, checkCriteria, removeHidden, -1);
		return ret;
	}

	/**
	 * Reports the loader manager's state, which covers actions started by requestPlaces.
	 */
	public boolean isWorking() {
		return getSingleLoaderActionManager().isWorking();
	}

	/**
	 * Loads the places inside a map rectangle as an action of the single loader manager, and that
	 * action is also polled for interruption in loadMyPlces. reloadCache first refills the
	 * TagsCache. When the general type is general-checked but not itself checked, the consumer
	 * gets one empty final package and no query runs.
	 */
	public synchronized void requestPlaces(final int reqId, final WgsPoint pointLeftBottom,
			final WgsPoint pointTopRight, final PlaceConsumer placeConsumer, final boolean zoomCriteria,
			final boolean reloadCache, final PlacesPreferences placesPreferences) {
		getSingleLoaderActionManager().executeAction(new ActionBreakable<Void>() {

			public void doIt(final Void packageSize) {
				if (reloadCache)
					databaseCache.initialize(loadTags);
				if (placesPreferences.getGeneralType().isGeneralChecked() && !placesPreferences.getGeneralType().isChecked()) {
					placeConsumer.consumePlaces(reqId, new HashSet<MTPlace>(), true);
				} else {
					StringBuilder sql = new StringBuilder();
					sql.append(PlaceDAO.PLACE_SELECT + " where ");
					// The bounds are strict, so a place lying exactly on an edge of the rectangle
					// is left out.
					sql.append(COLUMN_LAT + " > " + MapUtils.getLat(pointLeftBottom));
					sql.append(" and " + COLUMN_LAT + " < " + MapUtils.getLat(pointTopRight));
					sql.append(" and ");
					sql.append(COLUMN_LON + " > " + MapUtils.getLon(pointLeftBottom));
					sql.append(" and " + COLUMN_LON + " < " + MapUtils.getLon(pointTopRight));
					// Zoom conditions are added only when zoomCriteria is set; ordering by LAT
					// gives the consumer its rows from south to north.
					String opc = getPlacesCriteria(placesPreferences, zoomCriteria); 
					if(opc!=null) sql.append(" and " + opc);
					sql.append(" order by " + COLUMN_LAT);
					// Passes this action for the interruption check, with the ranking check on and
					// the favorite-minimum and distance checks off.
					loadMyPlces(reqId, sql.toString(), placeConsumer, placesPreferences, this, databaseCache, true, false, false, -1);
				}
			}
		});
	}

	/**
	 * Runs sql, turns each row into an MTEvent or MTPlace, and hands them to placeConsumer. Group
	 * rankings and tags come from the TagsCache rather than further queries. A place is rejected
	 * when it fails fulfillRankings (with checkRanking) or fulfillDistance (with inDistance).
	 * Unless checkFavoriteMin is set, rejected places are held back and still returned at the end
	 * when some accepted place names them as parent. Rows go out in packages, the last call
	 * carries lastPackage true, and maxM caps the accepted places, with -1 meaning no cap.
	 */
	private void loadMyPlces(final int requestId, String sql, final PlaceConsumer placeConsumer,
			PlacesPreferences placesPreferences, ActionBreakable<Void> actionBraeakable, TagsCache databaseCache,
			boolean checkRanking, boolean checkFavoriteMin, boolean inDistance, int maxM) {
		Cursor execList = null;
		
		List<MTPlace> cachePlacesForProgram = new ArrayList<MTPlace>();
		DatabaseContainer databseContainer = getDatabaseAndLock();
		if (databseContainer != null) {
			try {
				execList = databseContainer.getDatabase().rawQuery(sql, new String[] {});
				// Parent ids of accepted places, gathered across all packages and used for the
				// hidden-parent pass after the loop.
				List<Integer> intiersectPlacesId = new ArrayList<Integer>();
				List<MTPlace> placesHiddenByRanking = new ArrayList<MTPlace>();

				int paketSize = placeConsumer.getPlacesPackageSize(); 
				long start = System.currentTimeMillis();
				int i = 0;
				MTLog.d(AppUtils.getTag(this),"First feach in:"+(System.currentTimeMillis()-start)+" ms");
				// Column indices are looked up by name once, so the column order in PLACE_SELECT
				// is free. Any query passed here must select every listed column, or
				// getColumnIndexOrThrow fails and the catch delivers an empty final package.
				Map<String, Integer> columsId = new HashMap<String, Integer>();
				columsId.put(COLUMN_ID, execList.getColumnIndexOrThrow(COLUMN_ID));
				columsId.put(COLUMN_POINT_TYPE_ID, execList.getColumnIndexOrThrow(COLUMN_POINT_TYPE_ID));
				columsId.put(COLUMN_START_TIME, execList.getColumnIndexOrThrow(COLUMN_START_TIME));
				columsId.put(COLUMN_END_TIME, execList.getColumnIndexOrThrow(COLUMN_END_TIME));
				columsId.put(COLUMN_LAT, execList.getColumnIndexOrThrow(COLUMN_LAT));
				columsId.put(COLUMN_LON, execList.getColumnIndexOrThrow(COLUMN_LON));
				columsId.put(COLUMN_PARENT_ID, execList.getColumnIndexOrThrow(COLUMN_PARENT_ID));
				columsId.put(COLUMN_GENERAL_RANKING, execList.getColumnIndexOrThrow(COLUMN_GENERAL_RANKING));
				columsId.put(COLUMN_CHILD_GENERAL_RANKING, execList.getColumnIndexOrThrow(COLUMN_CHILD_GENERAL_RANKING));
				columsId.put(COLUMN_POINT_ZOOM_LEVEL, execList.getColumnIndexOrThrow(COLUMN_POINT_ZOOM_LEVEL));
				columsId.put(COLUMN_MAX_ZOOM_LEVEL, execList.getColumnIndexOrThrow(COLUMN_MAX_ZOOM_LEVEL));
				columsId.put(COLUMN_MIN_ZOOM_LEVEL, execList.getColumnIndexOrThrow(COLUMN_MIN_ZOOM_LEVEL));
				columsId.put(COLUMN_LABEL, execList.getColumnIndexOrThrow(COLUMN_LABEL));
				columsId.put(COLUMN_TEXT_FILE_NAME, execList.getColumnIndexOrThrow(COLUMN_TEXT_FILE_NAME));				
				columsId.put(COLUMN_AUDIO_FILE_NAME, execList.getColumnIndexOrThrow(COLUMN_AUDIO_FILE_NAME));
				columsId.put(COLUMN_ENTITY_TYPE_NAME, execList.getColumnIndexOrThrow(COLUMN_ENTITY_TYPE_NAME));
				columsId.put(COLUMN_EVENT_PARENT_ID, execList.getColumnIndexOrThrow(COLUMN_EVENT_PARENT_ID));
				columsId.put(COLUMN_EVENT_PARENT_MODE_ID, execList.getColumnIndexOrThrow(COLUMN_EVENT_PARENT_MODE_ID));
				columsId.put(COLUMN_DISTINGUISHED, execList.getColumnIndexOrThrow(COLUMN_DISTINGUISHED));
				columsId.put(COLUMN_ALTITIUDE, execList.getColumnIndexOrThrow(COLUMN_ALTITIUDE));
				columsId.put(COLUMN_SOURCE_MODE, execList.getColumnIndexOrThrow(COLUMN_SOURCE_MODE));
				// The checked group set is read once and used for every row of this load.
				Set<Integer> checkedGroupTypes = placesPreferences.getCheckedGroupTypeIds();				
				if(!execList.isClosed()){
					long execStart = System.currentTimeMillis();
					execList.moveToFirst();
					MTLog.d(AppUtils.getTag(this),"Query in :"+(System.currentTimeMillis()-execStart));
				}
				// Reading continues while at most maxM places sit in the current package, so with
				// maxM 1 it stops after the second accepted place. Rejected rows do not count
				// toward the limit.
				while (!execList.isClosed()
						&& !execList.isAfterLast()
						&& (maxM == -1 || cachePlacesForProgram
								.size() <= maxM)) {
					int placeId = execList.getInt(columsId.get(COLUMN_ID));
					int pzl = execList.getInt(columsId.get(COLUMN_POINT_TYPE_ID));
					WgsPoint wgsLocation = MapUtils.getWgsPoint(execList.getLong(columsId.get(COLUMN_LAT)), execList.getLong(columsId.get(COLUMN_LON)));
					MTPlace.EntityType st =MTPlace.EntityType.getEntityType(execList.getInt(columsId.get(COLUMN_ENTITY_TYPE_NAME)));
					int generalRanking = -1;
					// A place missing from the cache gets general ranking -1 and an empty
					// structure, so the constructors still receive group lists.
					SimpleGroupRankingStructure sgrs = databaseCache.getSimpleGroupRankingStrucutre(placeId);
					if (sgrs != null)
						{generalRanking = sgrs.getMaxGroupRanking(checkedGroupTypes);}
					else
						sgrs = new SimpleGroupRankingStructure(placeId);
					SimpleProgramMode orginalSourceProgrmaMode = null;
					// A NULL source mode means the place comes from this DAO's own mode; otherwise
					// the stored signature is decoded with "_".
					String	stringOriginalSourceProgramMode = execList.getString(columsId.get(COLUMN_SOURCE_MODE));
					if(stringOriginalSourceProgramMode==null)
						orginalSourceProgrmaMode = simpleProgramMode;
					else
						orginalSourceProgrmaMode = SimpleProgramMode.decode(stringOriginalSourceProgramMode,"_");
					MTPlace myPlace = null;
					// An event's parent program mode is rebuilt from this mode's program and
					// language ids together with the stored parent mode id.
					if (st == MTPlace.EntityType.EVENT) {
						myPlace = new MTEvent(placeId, execList.getInt(columsId.get(COLUMN_PARENT_ID)), wgsLocation,
								execList.getLong(columsId.get(COLUMN_START_TIME)),
								execList.getLong(columsId.get(COLUMN_END_TIME)),
								generalRanking, execList.getInt(columsId.get(COLUMN_GENERAL_RANKING)),
								execList.getInt(columsId.get(COLUMN_POINT_ZOOM_LEVEL)),
								execList.getInt(columsId.get(COLUMN_MAX_ZOOM_LEVEL)),
								execList.getInt(columsId.get(COLUMN_MIN_ZOOM_LEVEL)), sgrs.getGroupTypes(), pzl,
								execList.getString(columsId.get(COLUMN_LABEL)),
								execList.getString(columsId.get(COLUMN_TEXT_FILE_NAME)),
								execList.getString(columsId.get(COLUMN_AUDIO_FILE_NAME)), simpleProgramMode,
								new SimpleProgramMode(simpleProgramMode.getProgramId(), execList.getInt(columsId.get(COLUMN_EVENT_PARENT_MODE_ID)),
										simpleProgramMode.getLanguageId()), execList.getInt(columsId.get(COLUMN_EVENT_PARENT_ID)));
						
					} else {
						int childGeneralRanking = -1;
						if (sgrs != null)
							childGeneralRanking=sgrs.getMaxChildGroupRanking(checkedGroupTypes);
						myPlace = new MTPlace(placeId, execList.getInt(columsId.get(COLUMN_PARENT_ID)),
								wgsLocation, generalRanking, execList
										.getInt(columsId.get(COLUMN_GENERAL_RANKING)),
								childGeneralRanking, execList
										.getInt(columsId.get(COLUMN_CHILD_GENERAL_RANKING)), execList
										.getInt(columsId.get(COLUMN_POINT_ZOOM_LEVEL)), execList
										.getInt(columsId.get(COLUMN_MAX_ZOOM_LEVEL)), execList
										.getInt(columsId.get(COLUMN_MIN_ZOOM_LEVEL)), sgrs.getGroupTypes(), sgrs
										.getChildrenGroupTypes(), pzl,execList
										.getString(columsId.get(COLUMN_LABEL)), execList
										.getString(columsId.get(COLUMN_TEXT_FILE_NAME)), execList
										.getString(columsId.get(COLUMN_AUDIO_FILE_NAME)), st, simpleProgramMode);					
					}
					myPlace.setOrginalSourceProgramMode(orginalSourceProgrmaMode);
					myPlace.setDistinguished(execList
							.getInt(columsId.get(COLUMN_DISTINGUISHED)) == 1);
					myPlace.setAltitiude(execList.getInt(columsId.get(COLUMN_ALTITIUDE)));
					// The map tag is the first tag in cache order whose InformationTag is shown on
					// the map. Tags unknown to ProgramModesManager are passed over for this choice
					// but stay in the list.
					List<Integer> tagsId = databaseCache.getPlaceTagsId(placeId);
					Integer mapTagId = null;
					for(Integer tag:tagsId){
						InformationTag informationTag = ProgramModesManager.getTag(tag);
						if(informationTag!=null&&informationTag.isShowOnMap()){
							mapTagId = informationTag.getId();
							break;
						}
					}
					myPlace.setTagsId(tagsId, mapTagId);
					// For example, with checkRanking on and inDistance off, a place failing
					// fulfillRankings is rejected no matter how close it is, while with both on,
					// failing either check rejects it.
					if ((checkRanking && !fulfillRankings(myPlace, placesPreferences, checkedGroupTypes,
							checkFavoriteMin, ProgramModeType.getPlaceModeType(simpleProgramMode.getPlaceModeId())))
							|| (inDistance && !fulfillDistance(myPlace, mobiTripContext, placesPreferences))) {
						if (!checkFavoriteMin) {
							placesHiddenByRanking.add(myPlace);
						}
					} else {
						cachePlacesForProgram.add(myPlace);
						intiersectPlacesId.add(myPlace.getParentId());
					}
					execList.moveToNext();
					i++;
					// i counts rows read, accepted or not, and a package goes out after paketSize
					// + 1 rows: with size 50 the consumer gets whatever passed among rows 1 to 51,
					// then 52 to 102, and so on. An empty package is not sent, and with -1
					// everything waits for the final call.
					if (i > paketSize
							&& paketSize != -1) {
						MTLog.d(AppUtils.getTag(this),"Feach done after:"+(System.currentTimeMillis()-start)+" ms");
						if (cachePlacesForProgram.size() > 0) {
							placeConsumer.consumePlaces(requestId, cachePlacesForProgram, false);
							cachePlacesForProgram.clear();
						}
						i = 0;
					}
					// Returning here still runs finally, which closes the cursor and releases the
					// lock. The current package and the held-back hidden places are discarded, and
					// no final call is made.
					if (actionBraeakable != null && actionBraeakable.isInterrupted()) {
						MTLog.d(AppUtils.getTag(this),"Feach break after:"+(System.currentTimeMillis()-start)+" ms");
						return;
					}
				}
				// hidden places are kept when they are parents of shown places
				for (MTPlace myPlace : placesHiddenByRanking) {
					if (intiersectPlacesId.contains(myPlace.getId()))
						cachePlacesForProgram.add(myPlace);
				}
				MTLog.d(AppUtils.getTag(this),"Feach done after:"+(System.currentTimeMillis()-start)+" ms");
				// The hidden parents ride along in this final package with lastPackage true.
				placeConsumer.consumePlaces(requestId, cachePlacesForProgram, true);
			}

			catch (Throwable execution) {
				MTLog.e(AppUtils.getTag(this), "Error during DB feach",execution);
				BugSenseHandler.sendException(new MobiTripException("Catched error during DB feach",execution));
				placeConsumer.consumePlaces(requestId, cachePlacesForProgram, true);
			} finally {
				if (execList != null)
					execList.close();
				releaseDatabaseLock();
			}
		}
	}

	/**
	 * An in-distance value of -1 disables the limit. The centre is the map centre, the GPS
	 * location or the requested address, chosen by the distance centre type. A missing centre or
	 * place location lets the place pass, as does any other centre type. With a limit of 500, a
	 * place at 480 passes and one at 520 fails, in whatever unit MapUtils.getDisntace returns.
	 */
	private static boolean fulfillDistance(MTPlace myPlace, MobiTripContext mobiTripContext,
			PlacesPreferences placesPreferences) {
		if (placesPreferences.getInDistance() == -1)
			return true;
		if (myPlace.getWgsLocation() == null)
			return true;
		if (placesPreferences.getDistanceCetnerType() == CentnerType.MAP) {
			if (mobiTripContext.getMapCenter() == null)
				return true;
			return MapUtils.getDisntace(mobiTripContext.getMapCenter(), myPlace.getWgsLocation()) <= placesPreferences
					.getInDistance();
		}
		if (placesPreferences.getDistanceCetnerType() == CentnerType.GPS) {
			if (mobiTripContext.getLocationInWgs() == null)
				return true;
			return MapUtils.getDisntace(mobiTripContext.getLocationInWgs(), myPlace.getWgsLocation()) <= placesPreferences
					.getInDistance();
		}
		if (placesPreferences.getDistanceCetnerType() == CentnerType.REQUESTED_ADDRESS) {
			if (placesPreferences.getDistanceAddressCenter() == null)
				return true;
			return MapUtils.getDisntace(MapUtils.toWgsPoint(placesPreferences.getDistanceAddressCenter().getLocation()),
					myPlace.getWgsLocation()) <= placesPreferences.getInDistance();
		}
		return true;
	}

	/**
	 * Returns a SQL condition for the place query, or null when nothing needs filtering. When the
	 * general type is not general-checked, group-level filtering happens only in fulfillRankings,
	 * so SQL adds just the zoom part, or " 1 != 1 " to match nothing when no group type is
	 * checked. Otherwise the condition depends on the mode's ranking mode.
	 */
	private String getPlacesCriteria(PlacesPreferences optionsProfile, boolean checkZoom) {
		ProgramModeType programModeType = ProgramModeType.getPlaceModeType(getSimpleProgramMode().getPlaceModeId());
		StringBuilder criteria = new StringBuilder();
		if (!optionsProfile.getGeneralType().isGeneralChecked()) {
			if (optionsProfile.getCheckedGroupTypeIds().size() == 0)
				{return " 1 != 1 ";}
			if (checkZoom) {
				return getZoomCriteria();
			} else
				return null;
		}
		// The top bound comes from getRelatedValue(COMMERICAL, false) and is inclusive; the bottom
		// comes from getRelatedValue(COMMERICAL, true) and is exclusive. With 80 and 20,
		// GENERAL_RANKING 50 passes and 20 fails, yet a place at 20 still passes when its
		// CHILD_GENERAL_RANKING is 60.
		if (programModeType.getRankingMode() == RankingMode.COMMERICAL && programModeType != ProgramModeType.EVENT) {
			// A ranking at the maximum together with a below-ranking at the minimum is the full
			// range, so no ranking condition is added.
			if (optionsProfile.getGeneralType().getRanking() == RankingDetail.getMax()
					&& optionsProfile.getGeneralType().getBelowRanking() == RankingDetail.getMin()) {
				if (checkZoom)
					return getZoomCriteria();
				return null;
			}
			// A place passes if its own ranking or its child ranking is within the range, as the
			// in-memory check has it.
			criteria.append("(("
					+ COLUMN_GENERAL_RANKING
					+ " <= "
					+ optionsProfile.getGeneralType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false)
					+ " and " + COLUMN_GENERAL_RANKING + " > "
					+ optionsProfile.getGeneralType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true)
					+ ") or (" + COLUMN_CHILD_GENERAL_RANKING + " <= "
					+ optionsProfile.getGeneralType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false)
					+ " and " + COLUMN_CHILD_GENERAL_RANKING + " > "
					+ optionsProfile.getGeneralType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true)
					+ "))");

		} else if (programModeType.getRankingMode() == RankingMode.FAVORITE && programModeType != ProgramModeType.EVENT) {
			// LEVEL0 adds no ranking condition. Any other level keeps places whose own or child
			// general ranking is strictly above the level value: with value 3, ranking 4 passes
			// and ranking 3 needs a child above 3.
			if (optionsProfile.getGeneralType().getRanking() == RankingDetail.LEVEL0) {
				if (checkZoom)
					return getZoomCriteria();
				return null;
			}
			criteria.append("(" + COLUMN_GENERAL_RANKING + " > "
					+ optionsProfile.getGeneralType().getRanking().getValue() + " or "
					+ COLUMN_CHILD_GENERAL_RANKING + " > " + optionsProfile.getGeneralType().getRanking().getValue()
					+ ")");

		} else if (programModeType == ProgramModeType.EVENT) {
			// An event overlaps [from, to] unless it starts after to or ends before from, so the
			// window 100 to 200 keeps an event from 150 to 300 and drops one from 250 to 300. Rows
			// with NULL START_TIME, which the left join gives places without an event row, always
			// pass.
			criteria.append("((not (" + COLUMN_START_TIME + " > " + optionsProfile.getGeneralType().getTo()
					+ " or " + COLUMN_END_TIME + " < "
					+ optionsProfile.getGeneralType().getFrom() + ")) or (" + COLUMN_START_TIME + " is null))");
		}
		// The zoom part is ANDed to whichever ranking or time condition was built.
		if (checkZoom) {
			criteria.append(" and " + getZoomCriteria());
		}
		return criteria.toString();
	}

	/**
	 * In AR mode a place passes when its POINT_ZOOM_LEVEL lies in the inclusive from-to range and
	 * its point type is not excluded; excluded types [3, 5] add "not in (3,5)". Otherwise the map
	 * zoom is converted with MapUtils.toDataZoom, and a place shows when MIN_ZOOM_LEVEL <= z <=
	 * MAX_ZOOM_LEVEL: z 12 shows a place ranged 10 to 14 but not one ranged 13 to 16.
	 */
	private String getZoomCriteria() {
		String criteria;
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			StringBuilder filterCriteria = new StringBuilder(" " + PlaceDAO.COLUMN_POINT_ZOOM_LEVEL + " >= "
					+ mobiTripContext.getArMode().getFromZoomLevel() + " and " + PlaceDAO.COLUMN_POINT_ZOOM_LEVEL
					+ " <= " + mobiTripContext.getArMode().getToZoomLevel());
			
			if(mobiTripContext.getArMode().getExcludePlaceType().length > 0){
				filterCriteria.append(" and "+COLUMN_POINT_TYPE_ID+" not in (");
				for(int i=0;i<mobiTripContext.getArMode().getExcludePlaceType().length;i++){
					filterCriteria.append(mobiTripContext.getArMode().getExcludePlaceType()[i]);
					if(i<mobiTripContext.getArMode().getExcludePlaceType().length-1)
						filterCriteria.append(",");
				}
				filterCriteria.append(")");
			}
			criteria = filterCriteria.toString();
		} else
			criteria = " " + PlaceDAO.COLUMN_MAX_ZOOM_LEVEL + " >= " + MapUtils.toDataZoom(mobiTripContext.getZoomValue())
					+ " and " + PlaceDAO.COLUMN_MIN_ZOOM_LEVEL + " <= "
					+ MapUtils.toDataZoom(mobiTripContext.getZoomValue());
		return criteria;
	}

	/**
	 * In-memory counterpart of getPlacesCriteria that also handles per-group settings and
	 * mandatory tags. Missing preferences, group set or mode let the place pass. It marks the
	 * place reduced when only a child's ranking qualifies it, and isFavorite carries loadMyPlces'
	 * checkFavoriteMin flag. Other ranking modes, and a non-event place in event mode, give false.
	 */
	private static boolean fulfillRankings(MTPlace myPlace, PlacesPreferences optionsProfile,
			Set<Integer> checkedGroupTypes, boolean isFavorite, ProgramModeType programModeType) {
		if (optionsProfile == null || optionsProfile.getGeneralType() == null || checkedGroupTypes == null
				|| optionsProfile.getGeneralGroupType() == null || programModeType == null)
			return true;
		// Outside map-and-favorite mode a place in the hidden range skips the checks below: it is
		// refused in favorite-minimum mode, which removes hidden places, and passes otherwise.
		if (!(programModeType == ProgramModeType.MAP_AND_FAVORITE || !myPlace.isInHiddenRange()))
			return !isFavorite;
		// A mandatory tag counts only when it is also among the assigned tags, and then the place
		// must carry it. With mandatory {4, 9} and assigned {4}, a place needs tag 4 and tag 9 is
		// ignored.
		for (int emowTagId : optionsProfile.getMandatoryTags()) {
			if (optionsProfile.getAssignedTags().contains(emowTagId)) {
				if (!myPlace.getTagsId().contains(emowTagId))
					return false;
			}
		}
		RankingMode rankingMode = programModeType.getRankingMode();
		if (rankingMode == RankingMode.FAVORITE && programModeType != ProgramModeType.EVENT) {
			// In per-group mode the place passes on the first checked group of its own whose
			// configured ranking value is below the place's value in that group; groups lacking a
			// ranking or below-ranking are skipped. With group 3 set to 2 and the place ranked 5
			// in group 3, it passes. Failing that, a child group meeting the same test makes it
			// pass as reduced.
			if (!optionsProfile.getGeneralType().isGeneralChecked()) {
				for (Pair<Integer, Integer> placeGroupTypes : myPlace.getGroupTypes()) {
					if (placeGroupTypes.first != null) {
						if (optionsProfile.getGroupTypeById(placeGroupTypes.first) != null
								&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking() != null
								&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getBelowRanking() != null) {
							if (placeGroupTypes.first != null
									&& checkedGroupTypes.contains(placeGroupTypes.first)
									&& optionsProfile.getGroupTypeById(placeGroupTypes.first) != null
									&& optionsProfile
											.getGroupTypeById(placeGroupTypes.first).getRanking().getValue() < placeGroupTypes.second) {
								return true;
							}
						}
					}
				}
				for (Pair<Integer, Integer> placeGroupTypes : myPlace.getChildrenGroupTypes()) {
					if (placeGroupTypes.first != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first) != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking() != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getBelowRanking() != null) {
						if (checkedGroupTypes.contains(placeGroupTypes.first)) {
							GroupType groupType = optionsProfile
									.getGroupTypeById(placeGroupTypes.first);
							if (groupType != null && groupType.getRanking().getValue() < placeGroupTypes.second) {
								myPlace.setReduced(true);
								return true;
							}
						}
					}
				}
				return false;
			}
			// In general mode, an own general ranking above the level passes unreduced, and
			// otherwise a child ranking above it passes reduced. With level value 2, ranking 3
			// passes, ranking 1 with child 4 passes reduced, and ranking 1 with child 2 fails.
			if (optionsProfile.getGeneralType().getRanking().getValue() < myPlace.getGeneralRanking()) {
				myPlace.setReduced(false);
				return true;
			}
			if (optionsProfile.getGeneralType().getRanking().getValue() < myPlace.getChildGeneralRanking()) {
				myPlace.setReduced(true);
				return true;
			}
			return false;
		}
		if (rankingMode == RankingMode.COMMERICAL && programModeType != ProgramModeType.EVENT) {

			if (!optionsProfile.getGeneralType().isGeneralChecked()) {
				for (Pair<Integer, Integer> placeGroupTypes : myPlace.getGroupTypes()) {
					if (placeGroupTypes.first != null) {
						if (optionsProfile.getGroupTypeById(placeGroupTypes.first) != null
								&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking() != null
								&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getBelowRanking() != null) {

							if (placeGroupTypes.first != null
									&& checkedGroupTypes.contains(placeGroupTypes.first)) {
								// Window test per checked group: top (getRelatedValue false) >=
								// place value > bottom (getRelatedValue true). With top 80 and
								// bottom 20, a value of 50 passes while 20 and 90 fail.
								int myRanking = optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking()
										.getRelatedValue(RankingMode.COMMERICAL, false);
								int myBelowRanking = optionsProfile.getGroupTypeById(placeGroupTypes.first)
										.getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true);
								if (myRanking >= placeGroupTypes.second
										&& myBelowRanking < placeGroupTypes.second) {
									return true;
								}
							}
						}
					}
				}
				// Child groups get the same window test, and a pass through them marks the place
				// reduced.
				for (Pair<Integer, Integer> placeGroupTypes : myPlace.getChildrenGroupTypes()) {
					if (checkedGroupTypes.contains(placeGroupTypes.first) && placeGroupTypes.first != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first) != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking() != null
							&& optionsProfile.getGroupTypeById(placeGroupTypes.first).getBelowRanking() != null) {
						int myRanking = optionsProfile.getGroupTypeById(placeGroupTypes.first).getRanking()
								.getRelatedValue(RankingMode.COMMERICAL, false);
						int myBelowRanking = optionsProfile.getGroupTypeById(placeGroupTypes.first).getBelowRanking()
								.getRelatedValue(RankingMode.COMMERICAL, true);
						if (myRanking >= placeGroupTypes.second
								&& myBelowRanking < placeGroupTypes.second) {
							myPlace.setReduced(true);
							return true;
						}
					}
				}
				return false;
			}
			// General commercial mode applies the general group type's window, first to the
			// place's own general ranking and then, as reduced, to its child general ranking.
			if (optionsProfile.getGeneralGroupType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false) >= myPlace
					.getGeneralRanking()
					&& optionsProfile.getGeneralGroupType().getBelowRanking()
							.getRelatedValue(RankingMode.COMMERICAL, true) < myPlace
							.getGeneralRanking())
				return true;

			if (optionsProfile.getGeneralGroupType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false) >= myPlace
					.getChildGeneralRanking()
					&& optionsProfile.getGeneralGroupType().getBelowRanking()
							.getRelatedValue(RankingMode.COMMERICAL, true) < myPlace
							.getChildGeneralRanking()) {
				myPlace.setReduced(true);
				return true;
			}
			return false;

		} else if (programModeType == ProgramModeType.EVENT && myPlace instanceof MTEvent) {
			MTEvent myEvent = (MTEvent) myPlace;
			// In per-group event mode, a checked group with no configuration passes outright.
			// Otherwise the event passes when it overlaps the group's from-to window, bounds
			// inclusive, so the window 100 to 200 keeps an event from 200 to 300.
			if (!optionsProfile.getGeneralType().isGeneralChecked()) {
				for (Pair<Integer, Integer> placeGroupTypes : myPlace.getGroupTypes()) {
					if (checkedGroupTypes.contains(placeGroupTypes.first)) {
						if (optionsProfile.getGroupTypeById(placeGroupTypes.first) == null)
							return true;
						if (optionsProfile.getGroupTypeById(placeGroupTypes.first).getFrom() <= myEvent.getEndTime()
								&& (optionsProfile.getGroupTypeById(placeGroupTypes.first).getTo() >= myEvent
										.getStartTime()))
							return true;
					}
				}
				return false;
			}
			// In general event mode the event fails only when the general group window lies wholly
			// after its end or wholly before its start.
			if (optionsProfile.getGeneralGroupType().getFrom() > myEvent.getEndTime()
					|| optionsProfile.getGeneralGroupType().getTo() < myEvent.getStartTime())
				return false;
			else
				return true;

		}

		return false;
	}

	/**
	 * Writes a place as 25 ';' separated fields in the order decodeLine reads them: id, parent id,
	 * max zoom, lat, lon, label, audio name, constant 1, text name, constant 1, point zoom, min
	 * zoom, group ids, place type, group values, general ranking, entity type, start, end, parent
	 * mode id, parent id, distinguished, altitude, a tag field of 0, and the source mode. Null
	 * file names are written as the text "null".
	 */
	public static String exportToLine(MTPlace place) {
		StringBuilder ret = new StringBuilder();
		ret.append(place.getId()+";");
		ret.append(place.getParentId()+";");
		ret.append(place.getMaxZoomLevel()+";");
		ret.append(MapUtils.getLat(place.getWgsLocation())+";");
		ret.append(MapUtils.getLon(place.getWgsLocation())+";");
		ret.append(place.getLabel()+";");
		ret.append(place.getAudioFileName()+";");
		ret.append(1+";");
		ret.append(place.getTextFileName()+";");
		ret.append(1+";");
		ret.append(place.getZoomLevel()+";");
		ret.append(place.getMinZoomLevel()+";");
		String gt = "";
		String gvs = "";
		int i = 0;
		// Ids and values are joined with '|' in the same iteration, so the i-th id pairs with the
		// i-th value. A place without groups writes -8 as the id field and leaves the value field
		// empty.
		for (Pair<Integer, Integer> pair : place.getGroupTypes()) {
			gt += pair.first;
			gvs += pair.second.toString();
			if (i < place.getGroupTypes().size() - 1) {
				gt += "|";
				gvs += "|";
			}
			i++;
		}
		if(gt.length()==0){
			gt = Integer.toString(-8);
		}
		ret.append(gt+";");
		ret.append(place.getPlaceTypeId() + ";");
		ret.append(gvs + ";");
		ret.append(place.getGeneralRanking() + ";");
		
		
		if (place instanceof MTEvent) {
			MTEvent myEvent = (MTEvent) place;
			ret.append(MTPlace.EntityType.EVENT.getTypeId() + ";");
			ret.append(myEvent.getStartTime() + ";");
			ret.append(myEvent.getEndTime() + ";");
			ret.append(myEvent.getEventParentProgramMode().getPlaceModeId() + ";");
			ret.append(myEvent.getEventParentId() + ";");
		} else {
			ret.append(MTPlace.EntityType.PLACE.getTypeId() + ";");
			ret.append(0 + ";");
			ret.append(0 + ";");
			ret.append(0 + ";");
			ret.append(0 + ";");
		}
		ret.append(place.isDistinguished()?"1;":"0;");
		ret.append(place.getAltitiude()+";");
		// The tag field is always "0", which decodeLine skips, so exported lines carry no tags.
		ret.append("0;");
		ret.append(place.getOrginalSourceProgramMode());
		
		return ret.toString();
	}

	/**
	 * Decodes a ';' separated place line; a source program mode given in the
	 * line replaces the passed one.
	 */
	public static MTPlace decodeLine(String line, SimpleProgramMode defaultSourceProgramMode, MobiTripContext mobiTripContext, Context context)
			throws IllegalArgumentException {
		// Every comma in the line becomes a dot before splitting, so decimal commas in numbers
		// parse, but a comma in a label or file name also turns into a dot.
		line = line.replace(',', '.');
		String v[] = line.split(";");

		// Fields 0 to 15 are required: a shorter line throws ArrayIndexOutOfBoundsException, and a
		// malformed number throws NumberFormatException, which is an IllegalArgumentException.
		int id = Integer.valueOf(v[0].trim());
		// The general ranking is scaled by 100 when the place is built, so "0.75" becomes 75.
		float r = Float.valueOf(v[15].trim());
		int plc = Integer.valueOf(v[13].trim());
		Set<Pair<Integer, Integer>> gets = new HashSet<Pair<Integer, Integer>>();
		// Group ids and values are '|' separated, as exportToLine writes them.
		String grints[] = v[12].split("\\|");
		String grvals[] = v[14].split("\\|");
		if (grints.length == 0 || grvals.length == 0)
			return null;
		float grv = 0;
		SimpleProgramMode sourceProgramMode = null;
		// The empty if body means that v[24] is used when the line has at least 25 fields and it
		// decodes to a non-null mode; otherwise the default mode is used.
		if(v.length>=25&&(sourceProgramMode=SimpleProgramMode.decode(v[24],"_"))!=null);
		else
			sourceProgramMode = defaultSourceProgramMode;
		// If there are fewer values than ids, the last parsed value repeats: ids "4|7|9" with
		// values "0.5|0.25" give (4,50), (7,25) and (9,25). That last value, 25, is also the
		// place's first ranking argument below.
		for (int i = 0; i < grints.length; i++) {
			if (i < grvals.length)
				grv = Float.valueOf(grvals[i].trim());
			int grt = Integer.valueOf(grints[i].trim());
			gets.add(new Pair<Integer, Integer>(grt, (int) (100 * grv)));
		}
		if (gets.size() == 0)
			{return null;}
		MTPlace mtPlace;
		// The line is an event when it has more than 16 fields and v[16] equals the EVENT type id,
		// and the event then also needs fields 17 to 20. Lat v[3] and lon v[4] go to
		// getWgsPoint(lat, lon) in the same order loadMyPlces uses, while zoom, max zoom and min
		// zoom come from v[10], v[2] and v[11].
		if (v.length > 16 && Integer.valueOf(v[16]) == MTPlace.EntityType.EVENT.getTypeId()) {
			mtPlace = new MTEvent(id, Integer.valueOf(v[1].trim()),
					MapUtils.getWgsPoint(Long.valueOf(v[3].trim()), Long.valueOf(v[4].trim())), Long
							.valueOf(v[17]), Long.valueOf(v[18]), (int) (100 * grv), (int) (100 * r),
					Integer.valueOf(v[10].trim()), Integer.valueOf(v[2].trim()),
					Integer.valueOf(v[11].trim()), gets, plc, v[5].trim(), v[8].trim(), v[6].trim(),sourceProgramMode,new SimpleProgramMode(sourceProgramMode.getProgramId(), Integer.valueOf(v[19]),sourceProgramMode.getLanguageId()), Integer.valueOf(v[20]));
		} else {
			mtPlace = new MTPlace(id, Integer.valueOf(v[1].trim()), MapUtils.getWgsPoint(Long.valueOf(v[3]
					.trim()), Long.valueOf(v[4].trim())), (int) (100 * grv), (int) (100 * r), Integer
					.valueOf(v[10].trim()), Integer.valueOf(v[2].trim()), Integer
					.valueOf(v[11].trim()), gets, plc, v[5].trim(), v[8].trim(), v[6].trim(),sourceProgramMode);
		}
		// Lines with 23 or more fields set distinguished and altitude.
		if (v.length >= 23) {
			// Distinguished is true only for exactly 1, matching the 1 or 0 that exportToLine
			// writes.
			mtPlace.setDistinguished(Integer.valueOf(v[21]) == 1);
			mtPlace.setAltitiude(Integer.valueOf(v[22]));
		}
		// Tags, at index 23, are read from 24 fields on.
		if (v.length >= 24) {
			// Entries of 0 are skipped, ids are stored as absolute values while the on-map lookup
			// uses the signed id, and an unparsable entry is logged and skipped. For example,
			// "4|-9|0" stores [4, 9] and looks up tags 4 and -9.
			String[] tags = v[23].split("\\|");
			List<Integer> placesTags = new ArrayList<Integer>();
			Integer tagOnMapId = null;
			for (String tag : tags)
				try {
					int tagId = Integer.valueOf(tag);
					if(tagId==0)
						continue;
					placesTags.add(Math.abs(tagId));
					InformationTag informationTag = ProgramModesManager.getTag(tagId);
					if(informationTag!=null&&informationTag.isShowOnMap())
						tagOnMapId = informationTag.getId();
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(PlaceDAO.class),"Incorrect tag format",e);
					}
			// When several tags are shown on the map, the last one in the field becomes the on-map
			// tag.
			mtPlace.setTagsId(placesTags, tagOnMapId);
		}
		return mtPlace;
	}

}
