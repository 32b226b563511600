/*
 * Keeps places, events, their tag and group links, type labels, texts and picture descriptions in
 * an SQLite file chosen from the program mode, copying a bundled template file when none exists
 * yet. Instances share open database handles through a static map keyed by file path, which also
 * records the instances using each handle, so a handle is closed only when its last user calls
 * closeDb. The database methods run under a lock on the class object and write through statements
 * compiled when the handle is opened. addOrUpdatePlaces writes a batch in one transaction, and for
 * each place it writes the row, its group links, the parent and child rankings, the event row and
 * the tags. loadMyPlces is the static read path that turns query rows into filtered MTPlace or
 * MTEvent objects for a PlaceConsumer, and exportToLine and decodeLine convert a place to and from
 * a semicolon-separated line.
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
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.instaling.InstallProgressDialog;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagsCache;
import com.valralor.mobitrip.utils.ActionBreakable;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.SingleActionManager;
import com.valralor.mobitrip.utils.SqlCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lint suppression covers the HashMap<Integer, ...> maps built by several methods below, which
 * lint would otherwise flag in favour of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class PlaceDAOLegacy {
	/**
	 * Constants whose value is a name rather than SQL are keys into the statements map filled by
	 * prepareStatements. Only their distinctness matters, so a key's text does not have to match
	 * its constant name.
	 */
	static final String EXIST_POINT_STATEMENT = "EXIST_POINT";
	static final String EXIST_PLACE_TYPE_LABELS_STATEMENT = "EXIST_PLACE_TYPE_LABELS";
	static final String EXIST_GROUPS_TYPE_LABELS_STATEMENT = "EXIST_GROUPS_TYPE_LABELS";
	static final String TAG_EXIST_STATEMENT = "TAG_EXIST_STATEMENT";
	static final String TAG_TO_PLACE_EXIST_STATEMENT = "TAG_TO_PLACE_EXIST_STATEMENT";
	static final String TAG_INSERT_STATEMENT = "TAG_INSERT_STATEMENT";
	static final String TAG_TO_PLACE_INSERT_STATEMENT = "TAG_TO_PLACE_INSERT_STATEMENT";
	static final String EXIST_ANY_POINT = "EXIST_ANY_POINT";
	static final String PLACES_VIEW_UPDATE_STATEMENT = "PLACES_VIEW_UPDATE_STATEMENT";
	static final String PLACES_VIEW_INSERT_STATEMENT = "PLACES_VIEW_INSERT_STATEMENT";
	static final String PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT = "PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT";
	static final String GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT = "GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT";
	static final String PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT = "PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT";
	static final String GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT = "GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT";
	/**
	 * These hold complete SQL text passed to rawQuery directly; removePlacesById and
	 * removeCompletedEvents append a where clause to the last two.
	 */
	static final String SELECT_ALL_ASSIGENED_TAGS_STATEMET = "Select distinct TAG_ID from TAG_TO_PLACE";
	static final String SELECT_ALL_SIMPLE_GROUP_STRUCTURES_STATEMET = "Select PLACE_ID,GROUP_ID,RANKING_VALUE,CHILD_RANKING_VALUE from PLACE_TO_GROUP";
	/**
	 * Columns come back as max LAT, max LON, min LAT, min LON. updateLocationDetails reads them in
	 * reverse index order, so details.set receives min LON, min LAT, max LON, max LAT.
	 */
	static final String SELECT_PROGRAM_LOCATION_STATEMET = "Select max(LAT),max(LON), min(LAT),min(LON) from PLACES where POINT_ZOOM_LEVEL <= ?";
	static final String SELECT_ALL_SIMPLE_PLACE_STRUCTURES_STATEMET = "Select ID,AUDIO_FILE_NAME,TEXT_FILE_NAME,POINT_TYPE_ID from PLACES";
	static final String SELECT_PLACE_ARTEFACTS = "select TEXT_FILE_NAME,AUDIO_FILE_NAME from PLACES";
	static final String SELECT_PLACE_TEXT = "SELECT_PLACE_TEXT";
	/**
	 * Because of the left join, places without an EVENT row get NULL END_TIME. The where clause
	 * that removeCompletedEvents adds compares END_TIME, and a comparison with NULL is not true in
	 * SQL, so those rows drop out.
	 */
	static final String SELECT_COMPLATED_EVENT = "select ID,END_TIME from PLACES left join EVENT on ID = PLACE_ID";
	
	static final String GROUP_TYPE_LABELS_TABLE = "GROUP_TYPE_LABELS";
	static final String PLACE_TYPE_LABELS_TABLE = "PLACE_TYPE_LABELS";
	static final String PLACES_TABLE = "PLACES";
	static final String TABLE_TAG_TO_PLACE = "TAG_TO_PLACE";
	static final String TABLE_PLACE_TEXT = "PLACE_TEXT";
	static final String TABLE_EVENT = "EVENT";
	static final String TABLE_PLACE_TO_GROUP = "PLACE_TO_GROUP";
	static final String TABLE_PICTURE_DESCRIPTION = "PICTURE_DESCRIPTION";
	
	/**
	 * Column names are shared across tables. COLUMN_PICTURE_TYPE maps to TYPE and
	 * COLUMN_ENTITY_TYPE_NAME maps to ENTITY_TYPE, so SQL built from these constants must use the
	 * mapped values.
	 */
	static final String COLUMN_POINT_TYPE_ID = "POINT_TYPE_ID";
	static final String COLUMN_LABEL = "LABEL";
	static final String COLUMN_LAT = "LAT";
	static final String COLUMN_GROUP_ID = "GROUP_ID";
	static final String COLUMN_RANKING_VALUE = "RANKING_VALUE";
	static final String COLUMN_TAG_ID = "TAG_ID";
	static final String COLUMN_PICTURE_SUB_ID = "PICTURE_SUB_ID";
	static final String COLUMN_PICTURE_TYPE = "TYPE";
	static final String COLUMN_PICTURE_ID = "PICTURE_ID";
	static final String COLUMN_PICTURE_DESCRIPTION = "DESCRIPTION";
	static final String COLUMN_TAG_ON_MAP = "ON_MAP";
	static final String COLUMN_AUDIO_FILE_NAME = "AUDIO_FILE_NAME";
	static final String COLUMN_MAX_ZOOM_LEVEL = "MAX_ZOOM_LEVEL";
	static final String COLUMN_TEXT_FILE_NAME = "TEXT_FILE_NAME";
	static final String COLUMN_CHILD_GENERAL_RANKING = "CHILD_GENERAL_RANKING";
	static final String COLUMN_GENERAL_RANKING = "GENERAL_RANKING";
	static final String COLUMN_LON = "LON";
	static final String COLUMN_START_TIME = "START_TIME";
	static final String COLUMN_MIN_ZOOM_LEVEL = "MIN_ZOOM_LEVEL";
	static final String COLUMN_POINT_ZOOM_LEVEL = "POINT_ZOOM_LEVEL";
	static final String COLUMN_ID = "ID";
	static final String COLUMN_CHILD_RANKING_VALUE = "CHILD_RANKING_VALUE";
	static final String COLUMN_TEXT = "TEXT";
	static final String COLUMN_END_TIME = "END_TIME";
	static final String COLUMN_ENTITY_TYPE_NAME = "ENTITY_TYPE";
	static final String COLUMN_EVENT_PARENT_MODE_ID = "EVENT_PARENT_MODE_ID";
	static final String COLUMN_DISTINGUISHED = "DISTINGUISHED";
	static final String COLUMN_ALTITIUDE = "ALTITIUDE";
	static final String EVENT_UPDATE_STATEMENT = "EVENT_UPDATE_STATEMENT";
	static final String EVENT_INSERT_STATEMENT = "EVENT_INSERT_STATEMENT";
	static final String EXIST_EVENT_STATEMENT = "EXIST_EVENT_STATEMENT";
	static final String COLUMN_EVENT_PARENT_ID = "EVENT_PARENT_ID";
	static final String COLUMN_PLACE_ID = "PLACE_ID";
	static final String COLUMN_SOURCE_MODE = "SOURCE_MODE";
	static final String COLUMN_PARENT_ID = "PARENT_ID";
	static final String UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT = "UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT";
	static final String UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD = "UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD";
	static final String UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD = "PLACES_VIEW_UPDATE_STATEMENT_COLUMN_CHILD_GENERAL_RANKING_CHILD";
	static final String UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT = "UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT";
	static final String UPDATE_STATEMENT_MAX_CHILD_TYPE_RANKING = "UPDATE_STATEMENT_MAX_CHILD_TYPE_RANKING";
	static final String UPDATE_STATEMENT_MAX_GROUP_TYPE_RANKING = "UPDATE_STATEMENT_MAX_GROUP_TYPE_RANKING";
	static final String GROUPS_TYPE_INSERT_STATEMENT = "GROUPS_TYPE_INSERT_STATEMENT";
	static final String GROUPS_TYPE_DELETE_STATEMENT = "GROUPS_TYPE_DELETE_STATEMENT";
	static final String PICTURE_DETAILS_INSERT_STATEMENT = "PICTURE_DETAILS_INSERT_STATEMENT";

	/**
	 * Shared handles keyed by database file path. The second element holds the DAO instances that
	 * have registered in open, and closeDb closes the handle once that set is empty.
	 * ConcurrentHashMap guards the map itself, while the class lock orders open, closeDb and
	 * closeAll.
	 */
	private static Map<String, Pair<SQLiteDatabase, Set<Object>>> openDatabases = new ConcurrentHashMap<>();

	/**
	 * Upper bound for the whichTry counter in open: a failing try sleeps and retries while
	 * whichTry is below this value.
	 */
	public static final int MAXIMUM_OPEN_TRYS = 5;
	
	/**
	 * These columns match the names that loadMyPlces looks up with getColumnIndexOrThrow. Any
	 * query handed to loadMyPlces needs every one of them, or the lookup throws and the fetch ends
	 * in its error branch.
	 */
	static final String PLACE_SELECT = "select " + COLUMN_ID + "," + COLUMN_PARENT_ID + "," + COLUMN_LON + "," + COLUMN_LAT
			+ "," + COLUMN_POINT_ZOOM_LEVEL + "," + COLUMN_MAX_ZOOM_LEVEL + "," + COLUMN_MIN_ZOOM_LEVEL + ","
			+ COLUMN_POINT_TYPE_ID + "," + COLUMN_GENERAL_RANKING + "," + COLUMN_CHILD_GENERAL_RANKING + ","
			+ COLUMN_LABEL + "," + COLUMN_AUDIO_FILE_NAME + "," + COLUMN_TEXT_FILE_NAME + "," + COLUMN_ENTITY_TYPE_NAME + ","
			+ COLUMN_START_TIME + "," + COLUMN_END_TIME + "," + COLUMN_EVENT_PARENT_MODE_ID + "," + COLUMN_EVENT_PARENT_ID + ","
			+ COLUMN_DISTINGUISHED + "," + COLUMN_ALTITIUDE + "," + COLUMN_SOURCE_MODE
			+ " from " + PLACES_TABLE + " left join " + TABLE_EVENT + " on " + COLUMN_ID + " = " + COLUMN_PLACE_ID;
	/**
	 * Base name without extension; getDbFilePath appends ".mgd" and a directory.
	 */
	private String databaseName;
	/**
	 * Full path, computed on the first getDbFilePath call and reused after that, so the directory
	 * choice is made only once per instance.
	 */
	private String databaseFileName;
	/**
	 * May be the same object as another instance's handle when both use one file, through
	 * openDatabases.
	 */
	private SQLiteDatabase innerdatabase;
	/**
	 * Compiled against innerdatabase, so these are valid only for the handle that was current when
	 * prepareStatements ran. Callers bind by position and clear bindings after use.
	 */
	private Map<String, SQLiteStatement> statements = new HashMap<>();
	private Context context;
	private MobiTripContext mobiTripContext;
	private SimpleProgramMode simpleProgramMode;
	/**
	 * Created with a null argument. stopLoading asks it to stop the current action, and the
	 * package code reaches it through getSingleLoaderActionManager.
	 */
	private SingleActionManager<Void> singleLoaderActionManager;

	/**
	 * MAP_AND_FAVORITE modes share one database named "common_" plus the mode id, while other
	 * modes use their own file name. The constructor opens at once with try 1, so a failing open
	 * can show critical error messages during construction.
	 */
	PlaceDAOLegacy(SimpleProgramMode simpleProgramMode, MobiTripContext mobiTripContext, Context context) {
		if (simpleProgramMode.getPlaceModeId() != ProgramModeType.MAP_AND_FAVORITE.getId()) {
			this.databaseName = simpleProgramMode.getDatabaseFileName();
		} else {
			databaseName = "common_" + ProgramModeType.MAP_AND_FAVORITE.getId();
		}
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.simpleProgramMode = simpleProgramMode;
		open(1);
		singleLoaderActionManager = new SingleActionManager<>(null);
	}
	
	/**
	 * Each call builds a new instance that registers itself as a user of the shared handle. The
	 * caller must call closeDb to release it, as loadMyPlces does in its finally block.
	 */
	public static PlaceDAOLegacy getAndOpen(SimpleProgramMode simpleProgramMode, MobiTripContext mobiTripContext, Context context) {
		return new PlaceDAOLegacy(simpleProgramMode, mobiTripContext, context);
	}
	
	/**
	 * Closes the handle, deletes the database file, removes the mode from ProgramModesManager and
	 * fires PROGRAM_UPGRADE_FAILED. Errors from close are swallowed so the file deletion still
	 * happens.
	 */
	private void processDatabaseUpgradeFailed(String dbPath, Exception e) {
		MTLog.e(AppUtils.getTag(this), "Database upgrade failed, remove database", e);
		BugSenseHandler.sendExceptionMessage("Recovery action","Database upgrade failed, remove database" , e);
		try {
			innerdatabase.close();
		} catch (Throwable e1) {
			
		}
		File file = new File(dbPath);
		file.delete();
		ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
		manager.removeSimpleProgramModeFromDB(simpleProgramMode);
		mobiTripContext.fireAction(MobiTripContext.PROGRAM_UPGRADE_FAILED);
	}
	
	/**
	 * Opens or reuses the database for this DAO, under the class lock that guards every database
	 * access in this class. whichTry counts attempts. On any failure it sleeps 100 ms and calls
	 * itself again until MAXIMUM_OPEN_TRYS is reached. Only the last failing try reports the
	 * error.
	 */
	private void open(int whichTry) {
		synchronized (PlaceDAOLegacy.class) {
			try {
				// If the file is missing, the template is copied first so that openDatabase below
				// finds a file; OPEN_READWRITE without CREATE would not create one.
				createIfNotExist();
				// A handle already registered for this path is reused only if it is still open.
				// This instance then adds itself to the users and compiles its own statements
				// against it. A handle closed elsewhere is dropped from the map and a new one is
				// opened below.
				if (openDatabases.containsKey(getDbFilePath())) {
					Pair<SQLiteDatabase, Set<Object>> databasePair = openDatabases.get(getDbFilePath());
					innerdatabase = databasePair.first;
					if (innerdatabase.isOpen()) {
						databasePair.second.add(this);
						prepareStatements();
						return;
					} else {
						openDatabases.remove(getDbFilePath());
					}
				}
				// The file with the "-journal" suffix next to the database is deleted before the
				// database is opened.
				File delFile = new File(getDbFilePath() + "-journal");
				delFile.delete();
				// SqlCursor is passed as the cursor factory. NO_LOCALIZED_COLLATORS opens the file
				// without setting up the LOCALIZED collator.
				innerdatabase = SQLiteDatabase.openDatabase(getDbFilePath(), new SqlCursor(), SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// needUpgrade is true when the file's user version is below the given number.
				if (innerdatabase.needUpgrade(6)) {
					innerdatabase.beginTransaction();
					try {
						innerdatabase.setTransactionSuccessful();
					} catch (Exception e) {
						// After the failed file is deleted, open runs again with the same try
						// count, so createIfNotExist copies a fresh template before the next open.
						processDatabaseUpgradeFailed(getDbFilePath(), e);
						open(whichTry);
						return;
					} finally {
						if (innerdatabase != null) {
							if (innerdatabase.inTransaction()) {
								innerdatabase.endTransaction();
							}
						}	
					}
				}
				// Statements are compiled before the handle is registered, so a compile failure
				// jumps to the catch and the retry path without leaving a map entry for this path.
				prepareStatements();
				Set<Object> handlers = new HashSet<>();
				handlers.add(this);
				openDatabases.put(getDbFilePath(), new Pair<SQLiteDatabase, Set<Object>>(innerdatabase,handlers));
			} catch (Throwable t) {
				MTLog.e(AppUtils.getTag(this), "Try " + whichTry + " failed ", t);
				if (whichTry < MAXIMUM_OPEN_TRYS) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					open(whichTry + 1);
					return;
				}
				// After the last try, low free space shows the no-space message with the minimum
				// size needed; otherwise the failure is logged, reported and shown. Neither branch
				// throws, and checkDb tries the open again later if the handle is null or closed.
				if (!AppUtils.isEnoughSpaceToWork()) {
					MobiTripActivity.showCriticalErrorMessage(context.getString(R.string.ci_sd_card_no_space) + " " + AppUtils.getSizeStringFromBytes(AppUtils.MIN_SIZE_TO_START), 
							context.getString(R.string.ci_sd_card_no_space_title), mobiTripContext);
				} else {
					throwDbAccessException(t);
				}
			}
		}
	}
	
	/**
	 * Runs after every change of innerdatabase, because a compiled statement belongs to the handle
	 * it was compiled on. Parameter positions here define the bind order used by every writer
	 * below.
	 */
	private void prepareStatements() {
		statements.put(TAG_TO_PLACE_EXIST_STATEMENT, innerdatabase.compileStatement("select count(*) from " + TABLE_TAG_TO_PLACE +
				" where " + COLUMN_PLACE_ID + " = ? and " + COLUMN_TAG_ID + " = ? "));
		statements.put(TAG_TO_PLACE_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + TABLE_TAG_TO_PLACE + 
				"(" + COLUMN_PLACE_ID + "," + COLUMN_TAG_ID + "," + COLUMN_TAG_ON_MAP + ") values (?,?,?)"));
		// Sixteen parameters: 1 parent, 2 lon, 3 lat, 4 label, 5 audio, 6 text file, 7 point zoom,
		// 8 max zoom, 9 min zoom, 10 type, 11 general ranking, 12 entity type, 13 distinguished,
		// 14 altitude, 15 source mode, and 16 the id in the where clause. updatePlace binds in
		// this order.
		statements.put(PLACES_VIEW_UPDATE_STATEMENT, innerdatabase.compileStatement("update " + PLACES_TABLE + " set " + 
				COLUMN_PARENT_ID + " = ?, " + COLUMN_LON + " = ?, " + COLUMN_LAT + " = ? " +
						"," + COLUMN_LABEL + " = ?, " + COLUMN_AUDIO_FILE_NAME + " = ?, " +
				COLUMN_TEXT_FILE_NAME + " = ? " + 
				", " + COLUMN_POINT_ZOOM_LEVEL + " = ?, " + COLUMN_MAX_ZOOM_LEVEL + " = ?, " 
				+ COLUMN_MIN_ZOOM_LEVEL + " = ?, " + COLUMN_POINT_TYPE_ID + " = ?," 
						+COLUMN_GENERAL_RANKING + " = ?," 
						+COLUMN_ENTITY_TYPE_NAME + " = ?,"
						+COLUMN_DISTINGUISHED + " = ? ,"
						+ COLUMN_ALTITIUDE + " = ? ," +
						 COLUMN_SOURCE_MODE + " = ? "
						+"where " + COLUMN_ID + " = ?"));
		// Same columns as the update, but with the id first, so addPlace binds the id at 1 and the
		// source mode at 16.
		statements.put(PLACES_VIEW_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + PLACES_TABLE 
				+ " (" 
				+ COLUMN_ID + "," + COLUMN_PARENT_ID + "," + COLUMN_LON + "," + COLUMN_LAT
				+ "," + COLUMN_LABEL + "," + COLUMN_AUDIO_FILE_NAME 
				+ "," + COLUMN_TEXT_FILE_NAME  
				+ "," + COLUMN_POINT_ZOOM_LEVEL + "," + COLUMN_MAX_ZOOM_LEVEL + "," + COLUMN_MIN_ZOOM_LEVEL 
				+ "," + COLUMN_POINT_TYPE_ID + "," + COLUMN_GENERAL_RANKING
				+ "," + COLUMN_ENTITY_TYPE_NAME + ","
				+ COLUMN_DISTINGUISHED + "," 
				+ COLUMN_ALTITIUDE + ","
				+ COLUMN_SOURCE_MODE 
				+ ") " 
				+ "values ("
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ ")"));
		statements.put(PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT, innerdatabase.compileStatement("update " + PLACE_TYPE_LABELS_TABLE + " set " + 
				COLUMN_LABEL + " = ? where " + COLUMN_ID + " = ?"));
		statements.put(GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT, innerdatabase.compileStatement("update " + GROUP_TYPE_LABELS_TABLE + " set " + 
				COLUMN_LABEL + " = ? where " + COLUMN_ID + " = ?"));
		statements.put(EXIST_POINT_STATEMENT, innerdatabase.compileStatement("select count(*) from " + PLACES_TABLE + " where "
				+ COLUMN_ID + " = ?"));
		statements.put(EXIST_ANY_POINT, innerdatabase.compileStatement("select count(*) from " + PLACES_TABLE));
		statements.put(EXIST_PLACE_TYPE_LABELS_STATEMENT, innerdatabase.compileStatement("select count(*) from " + PLACE_TYPE_LABELS_TABLE + " where "
				+ COLUMN_ID + " = ?"));
		statements.put(EXIST_EVENT_STATEMENT, innerdatabase.compileStatement("select count(*) from " + TABLE_EVENT + " where "
				+ COLUMN_PLACE_ID + " = ?"));
		statements.put(EXIST_GROUPS_TYPE_LABELS_STATEMENT, innerdatabase.compileStatement("select count(*) from " + GROUP_TYPE_LABELS_TABLE + " where "
				+ COLUMN_ID + " = ?"));
		// Raises the parent's CHILD_GENERAL_RANKING to the bound value only when it is unset (-1)
		// or lower. Example: the parent holds 30; a child with 50 raises it to 50, while a child
		// with 20 leaves it at 30.
		statements.put(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD, innerdatabase.compileStatement("update " + PLACES_TABLE + " set " + 
		COLUMN_CHILD_GENERAL_RANKING + " = ? where " + COLUMN_ID + " = ? and ("+COLUMN_CHILD_GENERAL_RANKING + " = -1 or " 
				+ COLUMN_CHILD_GENERAL_RANKING + " < ?)"));
		// Recomputes this place's CHILD_GENERAL_RANKING as the largest GENERAL_RANKING among its
		// children. The count condition skips places without children, so a leaf keeps its value
		// instead of getting NULL. All three parameters are the place id.
		statements.put( UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT, innerdatabase.compileStatement("update " + PLACES_TABLE + " set " + 
				COLUMN_CHILD_GENERAL_RANKING + " = (select max("+ COLUMN_GENERAL_RANKING  + ") from  " +
				 PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ? ) " + "where (" + COLUMN_ID + " = ?) and " 
				 + " (0 < (select count(*) from " + PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ? ))"));
		// Same rule as the general child update, applied to every PLACE_TO_GROUP row of the
		// parent: CHILD_RANKING_VALUE is raised only when it is -1 or below the bound value.
		statements.put( UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD, innerdatabase.compileStatement("update " + TABLE_PLACE_TO_GROUP + " set " + 
				COLUMN_CHILD_RANKING_VALUE + " = ? where " + COLUMN_PLACE_ID + " = ? and ("+ COLUMN_CHILD_RANKING_VALUE + " = -1 or " 
						+ COLUMN_CHILD_RANKING_VALUE + " < ?)"));
		// Sets CHILD_RANKING_VALUE on all of this place's group rows to the largest RANKING_VALUE
		// found on its children's group rows, again only when the place has children.
		statements.put(UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT, innerdatabase.compileStatement("update " + TABLE_PLACE_TO_GROUP + " set " + 
				COLUMN_CHILD_RANKING_VALUE + " = (select max("+ COLUMN_RANKING_VALUE  + ") from  " +
						TABLE_PLACE_TO_GROUP + " where " + COLUMN_PLACE_ID + " in (select " + COLUMN_ID +
						" from " + PLACES_TABLE + " where " + COLUMN_PARENT_ID 
				+ " = ?) ) " + "where (" + COLUMN_PLACE_ID + " = ?) and " 
				 + " (0 < (select count(*) from " + PLACES_TABLE + " where " + COLUMN_PARENT_ID + " = ? ))"));
		// CHILD_RANKING_VALUE is not listed, so new group rows get the column default until
		// updateRankings recomputes it.
		statements.put(GROUPS_TYPE_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + TABLE_PLACE_TO_GROUP 
				+ " (" + COLUMN_PLACE_ID + "," + COLUMN_GROUP_ID + "," + COLUMN_RANKING_VALUE + ")" 
				+ " values (?,?,?)"));
		statements.put(GROUPS_TYPE_DELETE_STATEMENT, innerdatabase.compileStatement("delete from " + TABLE_PLACE_TO_GROUP  
				+ " where " + COLUMN_PLACE_ID + " = ?"));
		statements.put(PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + PLACE_TYPE_LABELS_TABLE 
				+ " (" + COLUMN_ID + "," + COLUMN_LABEL + ")" 
				+ " values (?,?)"));
		statements.put(GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + GROUP_TYPE_LABELS_TABLE 
				+ " (" + COLUMN_ID + "," + COLUMN_LABEL + ")" 
				+ " values (?,?)"));
		statements.put(SELECT_PLACE_TEXT, innerdatabase.compileStatement("Select " + COLUMN_TEXT + " from " + TABLE_PLACE_TEXT + " where " 
				+ COLUMN_PLACE_ID + " = ?"));
		// PLACE_ID is the first parameter; addOrUpdate binds the event id there, so EVENT rows are
		// keyed by the same id as their PLACES row.
		statements.put(EVENT_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + TABLE_EVENT 
				+ " (" + COLUMN_PLACE_ID + "," + COLUMN_START_TIME + ","
				+ COLUMN_END_TIME + "," + COLUMN_EVENT_PARENT_ID + "," 
				+ COLUMN_EVENT_PARENT_MODE_ID + ")" 
				+ " values (?,?,?,?,?)"));
		statements.put(EVENT_UPDATE_STATEMENT, innerdatabase.compileStatement("update " + TABLE_EVENT 
				+ " set " + COLUMN_START_TIME + "=?," + COLUMN_END_TIME + "=?," 
				+ COLUMN_EVENT_PARENT_ID + "=?," + COLUMN_EVENT_PARENT_MODE_ID + "=?"
				+ " where " + COLUMN_PLACE_ID + "=?"));
		statements.put(PICTURE_DETAILS_INSERT_STATEMENT, innerdatabase.compileStatement("insert into " + TABLE_PICTURE_DESCRIPTION 
				+ " (" + COLUMN_PICTURE_ID + "," + COLUMN_PICTURE_SUB_ID + ","
				+ COLUMN_PICTURE_DESCRIPTION + "," + COLUMN_PICTURE_TYPE + ")" 
				+ " values (?,?,?,?)"));
	}
	
	/**
	 * Goes through checkDb, so callers get a reopened handle after a close, unless every retry in
	 * open fails.
	 */
	SQLiteDatabase getDatabase() {
		synchronized (PlaceDAOLegacy.class) {
			checkDb();
			return innerdatabase;	
		}
	}
	
	/**
	 * Starting the counter at 0 gives this path one more attempt than the constructor's open(1):
	 * tries 0 to 4 retry, and try 5 is the last.
	 */
	void checkDb() {
		synchronized(PlaceDAOLegacy.class) {
			if (innerdatabase == null || !innerdatabase.isOpen()) {
				open(0);
			}
		}
	}
	
	/**
	 * The cutoff is two days before now. Events whose END_TIME is not -1 and earlier than the
	 * cutoff are removed together with their files, while places without an EVENT row have a NULL
	 * END_TIME and never match.
	 */
	public void removeCompletedEvents() {
		Calendar calendar = Calendar.getInstance();
		long now = System.currentTimeMillis();
		calendar.setTimeInMillis(now);
		calendar.add(Calendar.DAY_OF_YEAR, -2);
		long timeLine = calendar.getTimeInMillis();
		Cursor cursor = null;
		try {
			List<Integer> ids = new ArrayList<>();
			String whereQuery = SELECT_COMPLATED_EVENT  + " where " + COLUMN_END_TIME + " <> -1 and " + COLUMN_END_TIME + " < " + timeLine;
			synchronized(PlaceDAOLegacy.class) {
				cursor = getDatabase().rawQuery(whereQuery, new String[]{});
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					if (cursor.getLong(1) < timeLine) {
						ids.add(cursor.getInt(0));
					}
					cursor.moveToNext();
				}
				// The cursor is closed inside the lock before removal starts. removePlacesById
				// then takes the class lock again, which the same thread can re-enter.
				cursor.close();
			}
			if (ids.size() > 0) {
				// removeInBackground calls removePlacesById on this thread; only the file deletion
				// inside it runs on an AsyncTask.
				removeInBackground(ids,true);
			}
		} catch(Exception e) {
			MTLog.e(AppUtils.getTag(this), "Error during events clear up", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes the rows synchronously; with removeResources true, removePlacesById starts the file
	 * cleanup as a separate task.
	 */
	private void removeInBackground(List<Integer> ids, boolean removeResources) {
		removePlacesById(ids,removeResources);
	}

	/**
	 * A file in APPLICATION_DATABASE_MODE_DIR is used if it already exists. Otherwise the path
	 * lies in the mode's located points directory, and MAP_AND_FAVORITE modes use the "common"
	 * program for that directory. Both branches leave the result in databaseFileName, so later
	 * calls return it without checking the disk again.
	 */
	private String getDbFilePath() {
		if (databaseFileName == null) {
			String dbFileName = databaseName + ".mgd";
			databaseFileName = DirUtils.APPLICATION_DATABASE_MODE_DIR + "/" + dbFileName;
			File legacyFile = new File(databaseFileName);
			if (legacyFile.exists()) {
				return databaseFileName;
			}
			if (simpleProgramMode.getPlaceModeId() == ProgramModeType.MAP_AND_FAVORITE.getId()) {
				databaseFileName = AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED, 
						SimpleProgramMode.getSimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId())) + "/" + dbFileName;
			} else {
				databaseFileName = AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED, simpleProgramMode) + "/" + dbFileName;	
			}
		}
		return databaseFileName;
	}
	
	/**
	 * Returns true when the file already exists or the "mode.mgd" asset was copied to it. On a
	 * copy failure or an exception it shows the asset access error and returns false.
	 */
	private boolean createIfNotExist() {
		boolean ret = false;
		try {
			File file = new File(getDbFilePath());
			if (!file.exists()) {
				AppUtils.myMkDirs(new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED, simpleProgramMode)));
				if (!AppUtils.copyAssetFile("mode.mgd", file,mobiTripContext,context)) {
					MobiTripActivity.showCriticalErrorMessage(R.string.ci_assets_access_error,mobiTripContext);
					return ret;
				}
			}
			ret = true;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "db copy failed", e);
			BugSenseHandler.sendExceptionMessage("Critical error","Can not create new place dao database", e);
			MobiTripActivity.showCriticalErrorMessage(R.string.ci_assets_access_error,mobiTripContext);
		}
		return ret;
	}
	
	/**
	 * Replaces all tag links of one place: delete, then insert each tag. ON_MAP is 1 only for the
	 * tag equal to onMap, and a null onMap marks none. Inside addOrUpdatePlaces this runs within
	 * the outer transaction without opening its own. Errors are only logged, so a failed tag write
	 * does not fail the place.
	 */
	private void addOrUpdateFullPlaceTags(int placeId, List<Integer> tagIds, Integer onMap) {
		synchronized (PlaceDAOLegacy.class) {
			boolean ownTransaction = !getDatabase().inTransaction();
			try {
				if (ownTransaction) {
					getDatabase().beginTransaction();
				}
				SQLiteStatement insertStatement = statements.get(TAG_TO_PLACE_INSERT_STATEMENT);
				getDatabase().delete(TABLE_TAG_TO_PLACE, COLUMN_PLACE_ID + " = ?", new String[] {placeId + ""});
				for(Integer integer : tagIds) {
					int tagId = integer;
					insertStatement.clearBindings();
					insertStatement.bindLong(1,placeId);
					insertStatement.bindLong(2,tagId);
					insertStatement.bindLong(3, onMap != null && tagId ==onMap ? 1 : 0);
					insertStatement.executeInsert();
				}
				if (ownTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Tag update failed for place " + placeId, e);
			} finally {
				if (ownTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
			}
		}
	}

	/**
	 * Wraps one id and text in a map so the single and batch paths share one transaction routine.
	 */
	public boolean addOrUpdatePlaceText(Integer placeId, String placesText) {
		Map<Integer, String> map = new HashMap<>();
		map.put(placeId,placesText);
		return addOrUpdatePlaceText(map);
	}
	
	/**
	 * For each non-null id the old text row is deleted, and a new one is inserted only when the
	 * text is not null, so a null value just clears the text. Everything runs in one transaction,
	 * so an exception rolls back the whole map and the method returns false.
	 */
	public boolean addOrUpdatePlaceText(Map<Integer, String> placesText) {
		synchronized (PlaceDAOLegacy.class) {
			try {
				getDatabase().beginTransaction();
				ContentValues values = new ContentValues();
				for (Integer id : placesText.keySet()) {
					if (id != null) {
						getDatabase().delete(TABLE_PLACE_TEXT, COLUMN_PLACE_ID + " = ?", new String[] {id + ""});
						String tx = placesText.get(id);
						if (tx != null) {
							values.clear();
							values.put(COLUMN_PLACE_ID, id);
							values.put(COLUMN_TEXT, tx);
							getDatabase().insert(TABLE_PLACE_TEXT, null, values);
						}
					}
				}
				getDatabase().setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Text update failed for places " + placesText.values(), e);
			} finally {
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
			}
			return false;
		}
	}

	/**
	 * Returns the first matching text, or null when there is no row or the read fails.
	 */
	public String getPlaceText(int placeId) {
		synchronized (PlaceDAOLegacy.class) {
			Cursor cursor = null;
			try {
				cursor = getDatabase().query(TABLE_PLACE_TEXT, new String[] {COLUMN_TEXT}, COLUMN_PLACE_ID + " = ?",
						new String[] {Integer.toString(placeId)}, null, null, null);
				cursor.moveToFirst();
				return cursor.isAfterLast() ? null : cursor.getString(0);
			} catch(Throwable e) {
				MTLog.e(AppUtils.getTag(this), "Text read failed", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}
	
	/**
	 * Groups TAG_TO_PLACE rows into place id to list of tag ids. On an error the map holds
	 * whatever was read before it, and is empty if the query itself failed.
	 */
	public Map<Integer, List<Integer>> getPlaceAssigments() {
		synchronized (PlaceDAOLegacy.class) {
			Map<Integer, List<Integer>> ret = new HashMap<>();
			Cursor cursor = null;
			try {
				String query = "select " + COLUMN_PLACE_ID + "," + COLUMN_TAG_ID + "," + COLUMN_TAG_ON_MAP
						+ " from " + TABLE_TAG_TO_PLACE;
				cursor = getDatabase().rawQuery(query, new String[]{});
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					List<Integer> list = ret.get(id);
					if (list == null) {
						list = new ArrayList<>();
						ret.put(id, list);
					}
					list.add(cursor.getInt(1));
					cursor.moveToNext();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Tags read failed", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ret;
		}
	}
	
	/**
	 * ANALYZE refreshes the statistics the SQLite query planner uses for these tables;
	 * releaseMemory then asks SQLite to free memory it does not need.
	 */
	public void analyzeDb() {
		synchronized (PlaceDAOLegacy.class) {
			getDatabase().execSQL("analyze " + PLACES_TABLE);
			getDatabase().execSQL("analyze " +  PLACE_TYPE_LABELS_TABLE);
			getDatabase().execSQL("analyze " +  GROUP_TYPE_LABELS_TABLE);
			getDatabase().execSQL("analyze " +  TABLE_EVENT);
			getDatabase().execSQL("analyze " +  TABLE_TAG_TO_PLACE);
			getDatabase().execSQL("analyze " +  TABLE_TAG_TO_PLACE);
			SQLiteDatabase.releaseMemory();
		}
	}

	public void stopLoading() {
		singleLoaderActionManager.stopCurrentAction();
	}
	
	/**
	 * Errors on a single row are reported and that row is skipped, so one bad row does not stop
	 * the load. The query has no catch, so an exception from it reaches the caller.
	 */
	public Set<GroupType> loadGroupTypes() {
		synchronized (PlaceDAOLegacy.class) {
			Set<GroupType> ret = null;
			Cursor cursor = null;
			try {
				ret = new HashSet<GroupType>();
				cursor = getDatabase().query(GROUP_TYPE_LABELS_TABLE, new String[]{COLUMN_ID,COLUMN_LABEL}, null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isClosed() && !cursor.isAfterLast()) {
					try {
						GroupType visdGroupType = new GroupType(cursor.getInt(0), cursor.getString(1));
						ret.add(visdGroupType);
					} catch(Throwable e) {
						BugSenseHandler.sendExceptionMessage("Catched error", "Strange null with cursor. Cursor is:" + cursor ,new MobiTripException(e));
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return ret;
		}
	}

	/**
	 * The aggregate yields a single row, so the loop body runs once; ret starts at 0 in case the
	 * cursor has no row.
	 */
	public int getMinPlaceId() {
		synchronized (PlaceDAOLegacy.class) {
			int ret = 0;
			Cursor cursor = null;
			try {
				cursor = getDatabase().query(PLACES_TABLE, new String[]{"min(" + COLUMN_ID + ")"}, null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ret = cursor.getInt(0);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return ret;
		}
	}

	/**
	 * Same single-row aggregate as getMinPlaceId, but over PARENT_ID.
	 */
	public int getMinParentPlaceId() {
		synchronized (PlaceDAOLegacy.class) {
			int ret = 0;
			Cursor cursor = null;
			try {
				cursor = getDatabase().query(PLACES_TABLE, new String[]{"min(" + COLUMN_PARENT_ID + ")"}, null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ret = cursor.getInt(0);
					cursor.moveToNext();
				}
				cursor.close();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return ret;
		}
	}

	/**
	 * Builds a PlaceType from each label row; exceptions reach the caller, and the finally block
	 * still closes the cursor.
	 */
	public Set<PlaceType> getPlaceTypes() {
		synchronized (PlaceDAOLegacy.class) {
			Set<PlaceType> ret;
			Cursor cursor = null;
			try {
				ret = new HashSet<PlaceType>();
				cursor = getDatabase().query(PLACE_TYPE_LABELS_TABLE, new String[]{COLUMN_ID,COLUMN_LABEL}, null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast() && !cursor.isClosed()) {
					PlaceType visdPlaceType = new PlaceType(cursor.getInt(0), cursor.getString(1));
					ret.add(visdPlaceType);
					cursor.moveToNext();
				}
				cursor.close();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}			
			return ret;
		}
	}
	
	/**
	 * Returns the ids in the order the query yields them; the list is empty for an empty table.
	 */
	public List<Integer> getAllPlacesId() {
		synchronized (PlaceDAOLegacy.class) {
			Cursor cursor = null;
			try {
				List<Integer> ret = new ArrayList<Integer>();
				cursor = getDatabase().query(PLACES_TABLE, new String[]{COLUMN_ID}, null,  null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ret.add(cursor.getInt(0));
					cursor.moveToNext();
				}
				cursor.close();
				return ret;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}			
		}
	}

	/**
	 * Opens its own DAO and holds the class lock for the whole fetch, so writers wait until it
	 * ends. Places that pass the filters are delivered in packages. Places that fail are kept
	 * aside only when removeHidden is false, and they are delivered at the end only if a passing
	 * place names them as parent.
	 */
	static void loadMyPlces(int requestId, String sql,
			PlaceConsumer consumer,PlacesPreferences placesPreferences,
			MobiTripContext mobiTripContext, SimpleProgramMode simpleProgramMode,
			ActionBreakable<Void> breakableAction, TagsCache databaseCache, boolean checkRanking, boolean removeHidden, boolean inDistance, int maxNumber, Context context) {
		List<MTPlace> set = new ArrayList<MTPlace>();
		Cursor cursor = null;
		PlaceDAOLegacy placeDAO = null;
		try {
			synchronized(PlaceDAOLegacy.class) {
				placeDAO = getAndOpen(simpleProgramMode,mobiTripContext, context);
				cursor = placeDAO.getDatabase().rawQuery(sql,new String[]{});
				List<Integer> parentId = new ArrayList<Integer>();
				List<MTPlace> afterset = new ArrayList<MTPlace>();
				// A package size of -1 turns off intermediate delivery, so every place comes in
				// the single final call.
				int size = consumer.getPlacesPackageSize();
				long time1 = System.currentTimeMillis();
				int count = 0;
				MTLog.d(AppUtils.getTag(MTPlaceManagerLegacy.class), "First feach in:" + (System.currentTimeMillis() - time1) + " ms");
				// Column positions are looked up once by name; a missing column throws here and
				// the fetch ends in the catch below.
				Map<String,Integer> columsId = new HashMap<String,Integer>();
				columsId.put(PlaceDAOLegacy.COLUMN_ID, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_ID));
				columsId.put(PlaceDAOLegacy.COLUMN_POINT_TYPE_ID, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_POINT_TYPE_ID));
				columsId.put(PlaceDAOLegacy.COLUMN_START_TIME, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_START_TIME));
				columsId.put(PlaceDAOLegacy.COLUMN_END_TIME, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_END_TIME));
				columsId.put(PlaceDAOLegacy.COLUMN_LAT, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_LAT));
				columsId.put(PlaceDAOLegacy.COLUMN_LON, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_LON));
				columsId.put(PlaceDAOLegacy.COLUMN_PARENT_ID, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_PARENT_ID));
				columsId.put(PlaceDAOLegacy.COLUMN_GENERAL_RANKING, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_GENERAL_RANKING));
				columsId.put(PlaceDAOLegacy.COLUMN_CHILD_GENERAL_RANKING, cursor.getColumnIndexOrThrow(COLUMN_CHILD_GENERAL_RANKING));
				columsId.put(PlaceDAOLegacy.COLUMN_POINT_ZOOM_LEVEL, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_POINT_ZOOM_LEVEL));
				columsId.put(PlaceDAOLegacy.COLUMN_MAX_ZOOM_LEVEL, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_MAX_ZOOM_LEVEL));
				columsId.put(PlaceDAOLegacy.COLUMN_MIN_ZOOM_LEVEL, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_MIN_ZOOM_LEVEL));
				columsId.put(PlaceDAOLegacy.COLUMN_LABEL, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_LABEL));
				columsId.put(PlaceDAOLegacy.COLUMN_TEXT_FILE_NAME, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_TEXT_FILE_NAME));
				columsId.put(PlaceDAOLegacy.COLUMN_AUDIO_FILE_NAME, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_AUDIO_FILE_NAME));
				columsId.put(PlaceDAOLegacy.COLUMN_ENTITY_TYPE_NAME, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_ENTITY_TYPE_NAME));
				columsId.put(PlaceDAOLegacy.COLUMN_EVENT_PARENT_ID, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_EVENT_PARENT_ID));
				columsId.put(PlaceDAOLegacy.COLUMN_EVENT_PARENT_MODE_ID, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_EVENT_PARENT_MODE_ID));
				columsId.put(PlaceDAOLegacy.COLUMN_DISTINGUISHED, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_DISTINGUISHED));
				columsId.put(PlaceDAOLegacy.COLUMN_ALTITIUDE, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_ALTITIUDE));
				columsId.put(PlaceDAOLegacy.COLUMN_SOURCE_MODE, cursor.getColumnIndexOrThrow(PlaceDAOLegacy.COLUMN_SOURCE_MODE));
				Set<Integer> checkedGroupTypes = placesPreferences.getCheckedGroupTypeIds();
				if (!cursor.isClosed()) {
					long t1 = System.currentTimeMillis();
					cursor.moveToFirst();
					MTLog.d(AppUtils.getTag(PlaceDAOLegacy.class), "Query in :" + (System.currentTimeMillis() - t1));
				}
				// maxNumber -1 means no limit; otherwise the loop stops once the collected set has
				// grown past maxNumber.
				while (!cursor.isClosed() && !cursor.isAfterLast() && (maxNumber == -1 || set.size() <= maxNumber)) {
					int placeId = cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_ID));
					int placeTypeId = cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_POINT_TYPE_ID));
					// LAT and LON are stored as longs and turned into a WgsPoint by
					// MapUtils.getWgsPoint.
					WgsPoint point = MapUtils.getWgsPoint(cursor.getLong(columsId.get(PlaceDAOLegacy.COLUMN_LAT)),cursor
							.getLong(columsId.get(PlaceDAOLegacy.COLUMN_LON)));
					MTPlace.EntityType entityType = MTPlace.EntityType.getEntityType(cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_ENTITY_TYPE_NAME)));
					int maxGr = -1;
					// Group rankings come from the TagsCache. A place missing from it gets an
					// empty structure and a max group ranking of -1, so later group-type loops
					// find no entries.
					SimpleGroupRankingStructure sgrs = databaseCache.getSimpleGroupRankingStrucutre(placeId);
					if (sgrs != null) {
						maxGr = sgrs.getMaxGroupRanking(checkedGroupTypes);
					} else {
						sgrs = new SimpleGroupRankingStructure(placeId);
					}
					// A NULL SOURCE_MODE means the place comes from the mode being loaded;
					// otherwise the stored signature is decoded with "_" as separator and kept as
					// the original source mode.
					String pm = cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_SOURCE_MODE));
					SimpleProgramMode spm;
					if (pm == null) {
						spm = simpleProgramMode;
					} else {
						spm = SimpleProgramMode.decode(pm, "_");
					}
					MTPlace fullPlace;
					// Events get a parent mode built from the current program and language with
					// EVENT_PARENT_MODE_ID as place mode id. Their START_TIME and END_TIME come
					// from the left-joined EVENT row.
					if (entityType == MTPlace.EntityType.EVENT) {
						fullPlace = new MTEvent(placeId,
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_PARENT_ID)),point
								,cursor.getLong(columsId.get(PlaceDAOLegacy.COLUMN_START_TIME))
								,cursor.getLong(columsId.get(PlaceDAOLegacy.COLUMN_END_TIME)),
								maxGr
								,cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_GENERAL_RANKING)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_POINT_ZOOM_LEVEL)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_MAX_ZOOM_LEVEL)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_MIN_ZOOM_LEVEL)),
								sgrs.getGroupTypes(),
								placeTypeId,cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_LABEL)),
								cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_TEXT_FILE_NAME)),
								cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_AUDIO_FILE_NAME)),
								simpleProgramMode,
								new SimpleProgramMode(simpleProgramMode.getProgramId(),cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_EVENT_PARENT_MODE_ID)),simpleProgramMode.getLanguageId()),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_EVENT_PARENT_ID)));
					} else {
						int maxChGr = -1;
						if (sgrs != null) {
							maxChGr = sgrs.getMaxChildGroupRanking(checkedGroupTypes);
						}
						fullPlace = new MTPlace(placeId,
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_PARENT_ID)),
								point, maxGr,
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_GENERAL_RANKING)),
								maxChGr,
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_CHILD_GENERAL_RANKING)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_POINT_ZOOM_LEVEL)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_MAX_ZOOM_LEVEL)),
								cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_MIN_ZOOM_LEVEL)),
								sgrs.getGroupTypes(),sgrs.getChildrenGroupTypes(),
								placeTypeId,
								cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_LABEL)),
								cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_TEXT_FILE_NAME)),
								cursor.getString(columsId.get(PlaceDAOLegacy.COLUMN_AUDIO_FILE_NAME)),
								entityType,simpleProgramMode);
					}
					fullPlace.setOrginalSourceProgramMode(spm);
					fullPlace.setDistinguished(cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_DISTINGUISHED)) == 1);
					fullPlace.setAltitiude(cursor.getInt(columsId.get(PlaceDAOLegacy.COLUMN_ALTITIUDE)));
					// The first tag whose InformationTag is shown on the map becomes the map tag;
					// later matches are ignored.
					List<Integer> tags = databaseCache.getPlaceTagsId(placeId);
					Integer mapId = null;
					for (Integer integer : tags) {
						InformationTag tag = ProgramModesManager.getTag(integer);
						if (tag != null && tag.isShowOnMap()) {
							mapId = tag.getId();
							break;
						}
					}
					fullPlace.setTagsId(tags,mapId);
					// Ranking is checked only when checkRanking is set, and distance only when
					// inDistance is set. Passing places go into the package and their parent id is
					// remembered for the end.
					if ((checkRanking && !fulfillRankings(fullPlace, placesPreferences, checkedGroupTypes, removeHidden, ProgramModeType.getPlaceModeType(simpleProgramMode.getPlaceModeId()))) || (inDistance && !fulfillDistance(fullPlace, mobiTripContext, placesPreferences))) {
						if (!removeHidden) {
							afterset.add(fullPlace);
						}
					} else {
						set.add(fullPlace);
						parentId.add(fullPlace.getParentId());
					}
					cursor.moveToNext();
					count = count + 1;
					// count includes filtered rows, so with a size of 50 the current set is handed
					// over after the 51st row, then cleared, and counting starts again from 0.
					if (count > size && size != -1) {
						MTLog.d(AppUtils.getTag(MTPlaceManagerLegacy.class), "Feach done after:" + (System.currentTimeMillis() - time1) + " ms");
						if (set.size() > 0) {
							consumer.consumePlaces(requestId,set,false);
							set.clear();
						}
						count = 0;
					}
					// On interruption the method returns without the final consumePlaces call; the
					// finally block still closes the cursor and the DAO.
					if (breakableAction != null && breakableAction.isInterrupted()) {
						MTLog.d(AppUtils.getTag(MTPlaceManagerLegacy.class), "Feach break after:" + (System.currentTimeMillis() - time1) + " ms");
						return;
					}
				}
				// parentId holds the parents of every delivered place, including those from
				// earlier packages. A filtered parent whose child passed is therefore added to the
				// final package.
				for (MTPlace place : afterset) {
					if (parentId.contains(place.getId())) {
						set.add(place);
					}
				}
				MTLog.d(AppUtils.getTag(MTPlaceManagerLegacy.class), "Feach done after:" + (System.currentTimeMillis() - time1) + " ms");
				consumer.consumePlaces(requestId,set,true);
			}
		} catch(Throwable e) {
			MTLog.e(AppUtils.getTag(PlaceDAOLegacy.class), "Error during DB feach", e);
			BugSenseHandler.sendException(new MobiTripException("Catched error during DB feach", e));
			// On any error the places collected since the last package are delivered as the final
			// one, so the consumer still gets its completion call.
			consumer.consumePlaces(requestId, set, true);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Releases this DAO as a user of the shared handle; the handle closes only if no other
			// instance still uses it.
			if (placeDAO != null) {
				placeDAO.closeDb();
			}
		}
	}

	/**
	 * Returns true when no distance limit is set (-1), the place has no location, or the chosen
	 * centre is unknown. Otherwise the place passes only when MapUtils.getDisntace from the map
	 * centre, the GPS location or the requested address is at most getInDistance.
	 */
	private static boolean fulfillDistance(MTPlace fullPlace,
			MobiTripContext mobiTripContext, PlacesPreferences placesPreferences) {
		boolean ret = true;
		if (placesPreferences.getInDistance() != -1 && fullPlace.getWgsLocation() != null) {
			if (placesPreferences.getDistanceCetnerType() == CentnerType.MAP) {
				if (mobiTripContext.getMapCenter() != null && !(MapUtils.getDisntace(mobiTripContext.getMapCenter(), fullPlace.getWgsLocation()) <= placesPreferences.getInDistance())) {
					ret = false;
				}
			} else if (placesPreferences.getDistanceCetnerType() == CentnerType.GPS) {
				if (mobiTripContext.getLocationInWgs() != null && !(MapUtils.getDisntace(mobiTripContext.getLocationInWgs(), fullPlace.getWgsLocation()) <= placesPreferences.getInDistance())) {
					ret = false;
				}
			} else if (placesPreferences.getDistanceCetnerType() == CentnerType.REQUESTED_ADDRESS) {
				if (placesPreferences.getDistanceAddressCenter() != null && !(MapUtils.getDisntace(MapUtils.toWgsPoint(placesPreferences.getDistanceAddressCenter().getLocation()), fullPlace.getWgsLocation()) <= placesPreferences.getInDistance())) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true early when preferences, the general type, the checked groups, the general group
	 * type or the mode type is missing. Places in the hidden range, outside MAP_AND_FAVORITE
	 * modes, skip all checks and get !removeHidde. Passing through a child ranking sets the place
	 * as reduced.
	 */
	private static boolean fulfillRankings(MTPlace fullPlace, PlacesPreferences placesPreferences, Set<Integer> checkedGroupTypes, boolean removeHidde, ProgramModeType programModeType) {
		boolean ret = true;
		if (placesPreferences != null && placesPreferences.getGeneralType() != null && checkedGroupTypes != null 
				&& placesPreferences.getGeneralGroupType() != null && programModeType != null) {
			if (programModeType == ProgramModeType.MAP_AND_FAVORITE || !fullPlace.isInHiddenRange()) { //check mandadory tags
				// A mandatory tag counts only if it is also assigned somewhere in this database;
				// the place must then carry it, or it fails at once.
				for (Integer id : placesPreferences.getMandatoryTags()) {
					if (placesPreferences.getAssignedTags().contains(id) && !fullPlace.getTagsId().contains(id)) {
						return false;
					}
				}
				RankingMode rankingMode = programModeType.getRankingMode();
				// FAVORITE mode: with general off, the place passes when a checked group's
				// preference ranking is below the place's value in that group, or reduced when a
				// child group value passes. With general on, example: preference 40 and place
				// ranking 55 pass unreduced; ranking 30 with child ranking 60 passes reduced.
				if (rankingMode == RankingMode.FAVORITE && programModeType != ProgramModeType.EVENT) { // check ranking
					if (!placesPreferences.getGeneralType().isGeneralChecked()) {
						// check simple ranking
						for (Pair<Integer,Integer> grPair : fullPlace.getGroupTypes()) {
							if (grPair.first != null && placesPreferences.getGroupTypeById(grPair.first) != null && placesPreferences.getGroupTypeById(grPair.first).getRanking()
									 != null && placesPreferences.getGroupTypeById(grPair.first).getBelowRanking()
									 != null && checkedGroupTypes.contains(grPair.first)) {
								int value = placesPreferences.getGroupTypeById(grPair.first).getRanking().getValue();
								 if (grPair.first != null && checkedGroupTypes.contains(grPair.first) && placesPreferences.getGroupTypeById(grPair.first)  != null &&
										 value < grPair.second) {
									 return true;
								 }
							}
						}
						// check child ranking
						for (Pair<Integer,Integer> grPair : fullPlace.getChildrenGroupTypes()) {
							if (grPair.first != null && placesPreferences.getGroupTypeById(grPair.first) != null && placesPreferences.getGroupTypeById(grPair.first).getRanking()
									 != null && placesPreferences.getGroupTypeById(grPair.first).getBelowRanking()
									 != null && checkedGroupTypes.contains(grPair.first)) {
								GroupType type = placesPreferences.getGroupTypeById(grPair.first);
								if (type != null &&
										type.getRanking().getValue() < grPair.second) {
									fullPlace.setReduced(true);
									return true;
								}
							}
						}
						// No checked group matched either the place's own groups or its children's
						// groups.
						return false;
					} else {
						// CHECK general
						if (placesPreferences.getGeneralType().getRanking().getValue() < fullPlace.getGeneralRanking()) {
							fullPlace.setReduced(false);
							return true;
						}
						if (placesPreferences.getGeneralType().getRanking().getValue() < fullPlace.getChildGeneralRanking()) {
							fullPlace.setReduced(true);
							return true;
						}
					}
				} else if (rankingMode == RankingMode.COMMERICAL  && programModeType != ProgramModeType.EVENT) {
					// COMMERICAL mode: a value passes when it lies in the range from the below
					// ranking's related value (exclusive) up to the ranking's related value
					// (inclusive). Example: max 80 and min 20 let 50 and 80 pass but reject 20.
					if (!placesPreferences.getGeneralType().isGeneralChecked()) {
						// check simple ranking
						for (Pair<Integer,Integer> grPair : fullPlace.getGroupTypes()) {
							if (grPair.first != null && placesPreferences.getGroupTypeById(grPair.first) != null && placesPreferences.getGroupTypeById(grPair.first).getRanking()
									!= null && placesPreferences.getGroupTypeById(grPair.first).getBelowRanking()
									!= null && checkedGroupTypes.contains(grPair.first)) {
								int max = placesPreferences.getGroupTypeById(grPair.first).getRanking().getRelatedValue(RankingMode.COMMERICAL, false);
								int min = placesPreferences.getGroupTypeById(grPair.first).getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true);
								if (max >= grPair.second && min < grPair.second) {
									return true;
								}
							}
						}
						// check child ranking
						for (Pair<Integer,Integer> grPair : fullPlace.getChildrenGroupTypes()) {
							if (checkedGroupTypes.contains(grPair.first) && grPair.first != null 
									&& placesPreferences.getGroupTypeById(grPair.first) != null 
									&& placesPreferences.getGroupTypeById(grPair.first).getRanking() != null && placesPreferences.getGroupTypeById(grPair.first).getBelowRanking() != null 
									&& placesPreferences.getGroupTypeById(grPair.first).getRanking().getRelatedValue(RankingMode.COMMERICAL, false) >= grPair.second
									&& placesPreferences.getGroupTypeById(grPair.first).getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true) < grPair.second) {
								fullPlace.setReduced(true);
								return true;
							}
						}
						return false;
					} else {
						// CHECK general
						if (placesPreferences.getGeneralGroupType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false) >= fullPlace.getGeneralRanking()
								&& placesPreferences.getGeneralGroupType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true) < fullPlace.getGeneralRanking()) {
							return true;
						}
						if (placesPreferences.getGeneralGroupType().getRanking().getRelatedValue(RankingMode.COMMERICAL, false) >= fullPlace.getChildGeneralRanking()
								&& placesPreferences.getGeneralGroupType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL, true) < fullPlace.getChildGeneralRanking()) {
							fullPlace.setReduced(true);
							return true;
						}
					}
				} else if (programModeType == ProgramModeType.EVENT && fullPlace instanceof MTEvent) {
					MTEvent event = (MTEvent) fullPlace;
					if (!placesPreferences.getGeneralType().isGeneralChecked()) {
						for (Pair<Integer,Integer> grPair : fullPlace.getGroupTypes()) {
							if (checkedGroupTypes.contains(grPair.first)) {
								if (placesPreferences.getGroupTypeById(grPair.first) != null) {
									if (placesPreferences.getGroupTypeById(grPair.first).getFrom() <= event.getEndTime() 
											&& placesPreferences.getGroupTypeById(grPair.first).getTo() >= event.getStartTime()) {
										return true;
									}									
								} else {
									return true;
								}
							}
						}
					} else if (placesPreferences.getGeneralGroupType().getFrom() <= event.getEndTime() 
							&& placesPreferences.getGeneralGroupType().getTo() >= event.getStartTime()) {
						return true;
					}
				}			
				// Reached when no rule above returned true, including ranking modes that none of
				// the branches handles.
				return false;
			}	
			ret = !removeHidde;
		}
		return ret;
	}
	
	public boolean removePlace(MTPlace place, boolean removeResources) {
		return removePlaces(Arrays.asList(new MTPlace[]{place}),removeResources);
	}
	
	public boolean removePlacesById(List<Integer> placeIds, boolean removeResources) {
		return removePlacesById(placeIds, removeResources, null, null);
	} 
	
	/**
	 * Empty or null input returns true without touching the database. The ids are joined into a
	 * comma list for IN clauses; Integer values give only digits and signs, which keeps the built
	 * SQL numeric.
	 */
	public boolean removePlacesById(final List<Integer> placeIds, boolean removeResources, final ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
		if (placeIds == null || placeIds.size() ==0) {
			return true;
		}
		Cursor cursor = null;
		synchronized(PlaceDAOLegacy.class) {
			try {
				StringBuilder sbids = new StringBuilder();
				for (int i = 0; i < placeIds.size(); i++) {
					sbids.append(placeIds.get(i));
					if (i < placeIds.size()-1) {
						sbids.append(",");
					}
				}
				String allIds = sbids.toString();
				final List<Pair<String,String>> artefact = new ArrayList<Pair<String,String>>();
				synchronized (PlaceDAOLegacy.class) {
					// Text and audio file names are read before the rows are deleted, because the
					// file cleanup needs them after the rows are gone.
					cursor =  getDatabase().rawQuery(SELECT_PLACE_ARTEFACTS + " where " + COLUMN_ID + " in (" + allIds + ")",new String[]{});
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						artefact.add(new Pair<String,String>(cursor.getString(0),cursor.getString(1)));
						cursor.moveToNext();
					}
					cursor.close();
					// Deletes the place rows and their rows in EVENT, PLACE_TO_GROUP,
					// TAG_TO_PLACE, PLACE_TEXT and PICTURE_DESCRIPTION, each as a separate
					// statement.
					getDatabase().execSQL("delete from " + PLACES_TABLE + " where " + COLUMN_ID + " in (+ " 
							+ allIds +")");
					getDatabase().execSQL("delete from " + TABLE_EVENT + " where " + COLUMN_PLACE_ID + " in (+ " 
							+ allIds +")");
					getDatabase().execSQL("delete from " + TABLE_PLACE_TO_GROUP +  " where " + COLUMN_PLACE_ID + " in (+ " 
							+ allIds +")");
					getDatabase().execSQL("delete from " + TABLE_TAG_TO_PLACE + " where " + COLUMN_PLACE_ID + " in (+ " 
							+ allIds +")");
					getDatabase().execSQL("delete from " + TABLE_PLACE_TEXT + " where " + COLUMN_PLACE_ID + " in (+ " 
							+ allIds +")");
					getDatabase().execSQL("delete from " + TABLE_PICTURE_DESCRIPTION + " where " + COLUMN_PICTURE_ID + " in (+ " 
							+ allIds +")");
					// Without file removal, progress advances by the whole id count at once, and
					// the dialog is updated on the MobiTripActivity property handler.
					if (!removeResources && progressStructure != null) {
						progressStructure.setProgress(progressStructure.getProgress() + placeIds.size());
						MobiTripActivity.getPropertyHandler().post(new Runnable() {
							@Override
							public void run() {
								progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);
							}
						});
					}
				}
				if (removeResources) {
					// Runs on an AsyncTask. For each id it deletes the icon of every ImageType in
					// both icon directories and event pictures 0 to 9, then the audio file of each
					// collected row, and progress rises by one per row.
					AsyncTask<Void, ProgressStructure, Void> clearResourcesTask = new AsyncTask<Void, ProgressStructure, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							for (int i = 0; i < placeIds.size(); i++) {
								for (ImageType type : ImageType.values()) {
									File file = new File(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR + "/p" + placeIds.get(i) + type.getPostFix() + ".igz");
									file.delete();
									file = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED + "/p" + placeIds.get(i) + type.getPostFix() + ".igz", simpleProgramMode));
									file.delete();
								}
								for (int j = 0; j < 10; j++) {
									File file = MTEvent.getPictureFile(placeIds.get(i), simpleProgramMode, j);
									file.delete();
								}
							}
							for (Pair<String, String> pair : artefact) {
								if (pair.second != null) {
									File descFile = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED, simpleProgramMode), pair.second);
									descFile.delete();
								}
								if (progressStructure != null) {
									progressStructure.setProgress(progressStructure.getProgress() + 1);
									publishProgress(progressStructure);
								}
							}
							return null;
						}

						@Override
						protected void onProgressUpdate(ProgressStructure... values) {
							if (values.length > 0 && progressDialog != null) {
								progressDialog.updateProgress(values[0], ProgressStructure.StructureStatus.INSTALLING);
							}
						}
					};
					clearResourcesTask.execute();
				}
				// True means the rows are deleted and the cleanup task has started; the file
				// deletions may still be running.
				return true;
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Ids remove files",e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} 
		return false;
	}
	
	public boolean removePlaces(List<MTPlace> places, boolean removeResources) {
		List<Integer> ids = new ArrayList<Integer>();
		for (MTPlace place : places) {
			ids.add(place.getId());
		}
		return removePlacesById(ids,removeResources);
	}
	
	/**
	 * Deletes group type labels one id at a time in one transaction, posting progress to the
	 * dialog for each id. The handle is closed afterwards, and a later getDatabase call reopens it
	 * through checkDb.
	 */
	public boolean removeGroupsById(List<Integer> placesId, ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteDatabase removeDatabase = null;
			try {
				removeDatabase = getDatabase();
				removeDatabase.beginTransaction();
				for (Integer id : placesId) {
					removeDatabase.delete(GROUP_TYPE_LABELS_TABLE, COLUMN_ID + " = ?", new String[] {id + ""});
					if (progressStructure != null) {
						progressStructure.setProgress(progressStructure.getProgress() + 1);
						if (progressDialog != null) {
							MobiTripActivity.getPropertyHandler().post(new Runnable() {
								@Override
								public void run() {
									progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);
								}
							});
						}
					}
				}
				removeDatabase.setTransactionSuccessful();
				return true;
			} finally {
				if (removeDatabase != null) {
					if (removeDatabase.inTransaction()) {
						removeDatabase.endTransaction();
					}
					removeDatabase.close();
				}
			}
		}
	}
	
	/**
	 * Same flow as removeGroupsById, applied to PLACE_TYPE_LABELS.
	 */
	public boolean removePlacesTypeById(List<Integer> placesId, ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteDatabase removeDatabase = null;
			try {
				removeDatabase = getDatabase();
				removeDatabase.beginTransaction();
				for (Integer id : placesId) {
					removeDatabase.delete(PLACE_TYPE_LABELS_TABLE, COLUMN_ID + " = ?", new String[] {id + ""});
					if (progressStructure != null) {
						progressStructure.setProgress(progressStructure.getProgress() + 1);
						if (progressDialog != null) {
							MobiTripActivity.getPropertyHandler().post(new Runnable() {
								@Override
								public void run() {
									progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);
								}
							});
						}
					}
				}
				removeDatabase.setTransactionSuccessful();
				return true;
			} finally {
				if (removeDatabase != null) {
					if (removeDatabase.inTransaction()) {
						removeDatabase.endTransaction();
					}
					removeDatabase.close();
				}
			}
		}
	}
	
	/**
	 * The Integer of each pair is dropped, and equal GroupTypes collapse into one entry of the
	 * set.
	 */
	public boolean addOrUpdatePairGroupTypes(Set<Pair<GroupType,Integer>> groupTypes) {
		synchronized (PlaceDAOLegacy.class) {
			Set<GroupType> groups = new HashSet<GroupType>();
			for (Pair<GroupType, Integer> pair: groupTypes) {
				groups.add(pair.first);
			}
			return addOrUpdateGroupTypes(groups);
		}
	}
	
	/**
	 * One transaction for the batch. Each type is updated if its id exists and inserted otherwise.
	 * The first failure returns false, and the finally block ends the transaction without marking
	 * success, so earlier writes roll back. An empty set returns true.
	 */
	public boolean addOrUpdateGroupTypes(Set<GroupType> groupTypes) {
		synchronized (PlaceDAOLegacy.class) {
			boolean ret = false;
			try {
				getDatabase().beginTransaction();
				for (GroupType groupType : groupTypes) {
					boolean exist = exist(groupType, false);
					if (exist) {
						ret = updateGroupType(groupType, false);
					} else {
						ret = addGroupType(groupType, false);
					}
					if (!ret) {
						return false;
					}
				}
				getDatabase().setTransactionSuccessful();
				ret =  true;
			} finally {
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Same all-or-nothing flow as addOrUpdateGroupTypes, for place type labels.
	 */
	public boolean addOrUpdatePlaceTypes(List<PlaceType> placeTypes) {
		synchronized (PlaceDAOLegacy.class) {
			boolean ret = false;
			try {
				getDatabase().beginTransaction();
				for (PlaceType placeType : placeTypes) {
					boolean exist = exist(placeType, false);
					if (exist) {
						ret = updatePlaceType(placeType, false);
					} else {
						ret = addPlaceType(placeType, false);
					}
					if (!ret) {
						return false;
					}
				}
				getDatabase().setTransactionSuccessful();
				ret =  true;
			} finally {
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
			}
			return ret;
		}
	}

	/**
	 * Fills details with the bounding box of places whose POINT_ZOOM_LEVEL is at most the bound
	 * value. If no row comes back or an error occurs, details keeps its previous values.
	 */
	public synchronized void updateLocationDetails(ProgramLocationDetails details) {
		synchronized (PlaceDAOLegacy.class) {
			Cursor cursor = null;
			try {
				cursor = getDatabase().rawQuery(SELECT_PROGRAM_LOCATION_STATEMET, new String[] {"9"});
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					details.set(cursor.getLong(3), cursor.getLong(2), cursor.getLong(1), cursor.getLong(0));
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error for program location");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Distinct tag ids used by any place link; empty on error.
	 */
	public Set<Integer> readAllAssignedTags() {
		synchronized (PlaceDAOLegacy.class) {
			Set<Integer> ret = new HashSet<Integer>();
			Cursor cursor = null;
			try {
				cursor = getDatabase().rawQuery(SELECT_ALL_ASSIGENED_TAGS_STATEMET, new String[0]);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					ret.add(id);
					cursor.moveToNext();
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Groups loading failed", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Builds one structure per place id and adds each PLACE_TO_GROUP row's group id, ranking and
	 * child ranking to it.
	 */
	public Map<Integer, SimpleGroupRankingStructure> getAllSimpleGroupStructures() {
		synchronized (PlaceDAOLegacy.class) {
			Map<Integer, SimpleGroupRankingStructure> groupRankings = new HashMap<>();
			Cursor cursor = null;
			try {
				cursor = getDatabase().rawQuery(SELECT_ALL_SIMPLE_GROUP_STRUCTURES_STATEMET, new String[0]);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					SimpleGroupRankingStructure strucutre = groupRankings.get(id);
					if (strucutre == null) {
						strucutre = new SimpleGroupRankingStructure(id);
						groupRankings.put(id, strucutre);
					}
					strucutre.addRankings(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
					cursor.moveToNext();
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Groups loading failed", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return groupRankings;
		}
	}

	/**
	 * Finds places that have a text file name but no PLACE_TEXT row, and copies the text of the
	 * place whose id AppUtils.extractNumber pulls from that file name. Example: a file name
	 * yielding 42 gets place 42's text. If place 42 has no text, the subquery gives NULL and the
	 * new row's text is NULL.
	 */
	public boolean alignPlacesTexts() {
		synchronized (PlaceDAOLegacy.class) {
			Cursor cursor = null;
			getDatabase().beginTransaction();
			try {
				SparseArray<String> missingTextMap = new SparseArray<>();
				String sqlQuery = "select " + COLUMN_ID + "," + COLUMN_TEXT_FILE_NAME + 
						" from " + PLACES_TABLE + " left join " + TABLE_PLACE_TEXT + " on " + COLUMN_ID + " = " + COLUMN_PLACE_ID +
						" where " + COLUMN_TEXT + " is null " + " and " + COLUMN_TEXT_FILE_NAME + " is not null";
				cursor = getDatabase().rawQuery(sqlQuery, new String[0]);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Integer placeId = cursor.getInt(0);
					String fileName = cursor.getString(1);
					missingTextMap.put(placeId, fileName);
					cursor.moveToNext();
				}
				for (int i = 0; i < missingTextMap.size(); i++) {
					Integer placeId = missingTextMap.keyAt(i);
					String fileName = missingTextMap.valueAt(i);
					Integer sourceId = AppUtils.extractNumber(fileName);
					if (placeId != null && sourceId != null) {
						getDatabase().execSQL("delete from " + TABLE_PLACE_TEXT + " where " + COLUMN_PLACE_ID + " = " + placeId);
						// The insert lists no columns, so PLACE_TEXT's columns must be in the
						// order place id, text.
						getDatabase().execSQL("insert into " + TABLE_PLACE_TEXT + " values (" + 
								placeId + ",(select " + COLUMN_TEXT + " from " + TABLE_PLACE_TEXT + 
								" where " + COLUMN_PLACE_ID + " = " + sourceId + "))");
					}
				}
				// There is no catch, so an exception rolls back the copies and reaches the caller;
				// otherwise the method returns true.
				getDatabase().setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction(); 
				}
			}
			return true;
		}
	}

	/**
	 * One transaction for the batch. Each place is updated or inserted with singleTransaction
	 * false so the inner writers join this transaction. The first failing place returns false and
	 * the finally block rolls back the whole batch. Tags are written after the place row.
	 */
	public boolean addOrUpdatePlaces(List<MTPlace> places) {
		synchronized (PlaceDAOLegacy.class) {
			boolean ret = false;
			try {
				getDatabase().beginTransaction();
				for (MTPlace place : places) {
					boolean exist = exist(place, false);
					if (exist) {
						ret = updatePlace(place, false);
					} else {
						ret = addPlace(place, false);
					}
					if (!ret) {
						return false;
					}
					addOrUpdateFullPlaceTags(place.getId(),place.getTagsId(), place.getOnMapTag());
				}
				getDatabase().setTransactionSuccessful();
				ret =  true;
			} finally {
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction(); 
				}
			}
			return ret;
		}
	}
	
	/**
	 * Copies into a List<MTPlace> because a List<MTEvent> cannot be passed where List<MTPlace> is
	 * expected.
	 */
	public boolean addOrUpdateEvent(List<MTEvent> events) {
		List<MTPlace> places = new ArrayList<MTPlace>();
		places.addAll(events);
		return addOrUpdatePlaces(places);
	}
	
	/**
	 * Binding happens before the optional transaction. The callers shown pass false and rely on
	 * their own outer transaction. clearBindings in finally leaves the shared statement clean for
	 * the next use.
	 */
	private boolean addPlaceType(PlaceType placeType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statement = null;
			try {
				statement = statements.get(PLACE_TYPE_LABELS_TABLE_INSERT_STATEMENT);
				statement.bindLong(1, placeType.getTypeId());
				statement.bindString(2, placeType.getLabel());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statement.execute();
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Insert of place:" + placeType + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statement != null) {
					statement.clearBindings();
				}	 
			}
			return true;
		}
	}
	
	/**
	 * Binds the label first and the id second, matching the update SQL; otherwise the same as
	 * addPlaceType.
	 */
	private boolean updatePlaceType(PlaceType placeType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statement = null;
			try {
				statement = statements.get(PLACE_TYPE_LABELS_TABLE_UPDATE_STATEMENT);
				statement.bindString(1, placeType.getLabel());
				statement.bindLong(2, placeType.getTypeId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statement.execute();
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of place:" + placeType + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statement != null) {
					statement.clearBindings();
				}	 
			}
			return true;
		}
	}
	
	/**
	 * Group counterpart of addPlaceType; errors are logged and reported as false.
	 */
	private boolean addGroupType(GroupType groupType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statement = null;
			try {
				statement = statements.get(GROUP_TYPE_LABELS_TABLE_INSERT_STATEMENT);
				statement.bindLong(1, groupType.getId());
				statement.bindString(2, groupType.getLabel());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statement.execute();
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Insert of group:" + groupType + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statement != null) {
					statement.clearBindings();
				}	 
			}
			return true;
		}
	}
	
	/**
	 * Group counterpart of updatePlaceType, binding label then id.
	 */
	private boolean updateGroupType(GroupType groupType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statement = null;
			try {
				statement = statements.get(GROUP_TYPE_LABELS_TABLE_UPDATE_STATEMENT);
				statement.bindString(1, groupType.getLabel());
				statement.bindLong(2, groupType.getId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statement.execute();
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of group:" + groupType + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statement != null) {
					statement.clearBindings();
				}	 
			}
			return true;
		}
	}
	
	/**
	 * Public single-place insert that opens its own transaction.
	 */
	public boolean addPlace(MTPlace place) {
		return addPlace(place, true);
	}
	
	/**
	 * Binds all four statements, then runs them in order: push this place's max group ranking into
	 * its parent's group rows, recompute its own group rows from its children, push its general
	 * ranking into the parent, then recompute its own child general ranking. Exceptions reach
	 * addPlace or updatePlace, which log them and return false.
	 */
	private void updateRankings(MTPlace place) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statemenUpdateTypeRankingChild = null;
			SQLiteStatement statemenUpdateTypeRankingPoint = null;
			SQLiteStatement statemenUpdateGeneralRankingChild = null;
			SQLiteStatement statemenUpdateGeneralRankingPoint = null;
			try {
				//update type ranking in child
				statemenUpdateTypeRankingChild = statements.get(UPDATE_STATEMENT_CHILD_TYPE_RANKING_CHILD);
				statemenUpdateTypeRankingChild.bindLong(1, place.getMaxGroupRanking());
				statemenUpdateTypeRankingChild.bindLong(2, place.getParentId());
				statemenUpdateTypeRankingChild.bindLong(3, place.getMaxGroupRanking());
				//update type ranking in point
				statemenUpdateTypeRankingPoint = statements.get(UPDATE_STATEMENT_CHILD_TYPE_RANKING_POINT);
				statemenUpdateTypeRankingPoint.bindLong(1, place.getId());
				statemenUpdateTypeRankingPoint.bindLong(2, place.getId());
				statemenUpdateTypeRankingPoint.bindLong(3, place.getId());
				//update general ranking in child
				statemenUpdateGeneralRankingChild = statements.get(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_CHILD);
				statemenUpdateGeneralRankingChild.bindLong(1, place.getGeneralRanking());
				statemenUpdateGeneralRankingChild.bindLong(2, place.getParentId());
				statemenUpdateGeneralRankingChild.bindLong(3, place.getGeneralRanking());
				//update general ranking in point
				statemenUpdateGeneralRankingPoint = statements.get(UPDATE_STATEMENT_CHILD_GENERAL_RANKING_POINT);
				statemenUpdateGeneralRankingPoint.bindLong(1, place.getId());
				statemenUpdateGeneralRankingPoint.bindLong(2, place.getId());
				statemenUpdateGeneralRankingPoint.bindLong(3, place.getId());
				//execute all
				statemenUpdateTypeRankingChild.execute();
				statemenUpdateTypeRankingPoint.execute();
				statemenUpdateGeneralRankingChild.execute();
				statemenUpdateGeneralRankingPoint.execute();
			} finally {
				if (statemenUpdateTypeRankingChild != null) {
					statemenUpdateTypeRankingChild.clearBindings();
				}
				if (statemenUpdateTypeRankingPoint != null) {
					statemenUpdateTypeRankingPoint.clearBindings();
				}
				if (statemenUpdateGeneralRankingChild != null) {
					statemenUpdateGeneralRankingChild.clearBindings();
				}
				if (statemenUpdateGeneralRankingPoint != null) {
					statemenUpdateGeneralRankingPoint.clearBindings();
				}
			}
		}
	}

	/**
	 * All old rows for every picture id are deleted in a first pass, so several details sharing an
	 * id with different sub ids all survive. Deleting inside the insert loop would remove those
	 * already inserted. A null description makes bindString throw, which rolls back and returns
	 * false.
	 */
	public boolean addOrUpdatePictureDescriptions(List<PictureDetail> pictureDetails) {
		synchronized (PlaceDAOLegacy.class) {
			try {
				getDatabase().beginTransaction();
				for (PictureDetail pictureDetail : pictureDetails) {
					getDatabase().delete(TABLE_PICTURE_DESCRIPTION, COLUMN_PICTURE_ID + " = ?", new String[] {pictureDetail.getId() + ""});
				}
				for (PictureDetail pictureDetail : pictureDetails) {
					SQLiteStatement statement = statements.get(PICTURE_DETAILS_INSERT_STATEMENT);
					statement.clearBindings();
					statement.bindLong(1, pictureDetail.getId());
					statement.bindLong(2, pictureDetail.getSubId());
					statement.bindString(3, pictureDetail.getDescription());
					statement.bindLong(4, pictureDetail.getPictureType().getTypeId());
					statement.executeInsert();
				}
				getDatabase().setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Picture details update failed", e);
			} finally {
				if (getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
			}
			return false;
		}
	}
	
	/**
	 * Matches both the picture id and the type id; exceptions reach the caller.
	 */
	public List<PictureDetail> getPictureDetails(int placeId, PictureDetail.PictureType type) {
		synchronized (PlaceDAOLegacy.class) {
			List<PictureDetail> ret = new ArrayList<PictureDetail>();
			Cursor cursor = null;
			try {
				cursor = getDatabase().rawQuery("select " + COLUMN_PICTURE_ID + "," + COLUMN_PICTURE_SUB_ID + 
						"," + COLUMN_PICTURE_DESCRIPTION + "," + COLUMN_PICTURE_TYPE + " from " + TABLE_PICTURE_DESCRIPTION +
						" where " + COLUMN_PICTURE_ID + " = ?" + " and " + COLUMN_PICTURE_TYPE + " = ?",new String[]{
								Integer.toString(placeId),Integer.toString((type.getTypeId()))});
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					PictureDetail pictureDetail = new PictureDetail(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
							PictureDetail.PictureType.getPictureType(cursor.getInt(3)));
					ret.add(pictureDetail);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Takes no lock of its own and is called only from addPlace and updatePlace, which hold the
	 * class lock. New rows leave CHILD_RANKING_VALUE unset, so updateRankings must run after this
	 * to recompute it; reversing the order would wipe the recomputed values.
	 */
	private void updateGroups(MTPlace place) {
		SQLiteStatement statementClearGroup = statements.get(GROUPS_TYPE_DELETE_STATEMENT);
		SQLiteStatement statementInsertGroup = statements.get(GROUPS_TYPE_INSERT_STATEMENT);
		try {
			//clear groups
			statementClearGroup.bindLong(1, place.getId());
			statementClearGroup.execute();
			//insert to groups
			for (Pair<Integer,Integer> groupType : place.getGroupTypes()) {
				statementInsertGroup.bindLong(1, place.getId());
				statementInsertGroup.bindLong(2, groupType.first);
				statementInsertGroup.bindLong(3, groupType.second);
				statementInsertGroup.executeInsert();
			}
		} finally {
			if (statementClearGroup != null) {
				statementClearGroup.clearBindings();
			}
			if (statementInsertGroup != null) {
				statementInsertGroup.clearBindings();
			}
		}
	}

	/**
	 * Order: insert the row, rewrite group links, update rankings, then write the EVENT row for
	 * events. Any exception logs and returns false, and with singleTransaction set, the finally
	 * block rolls back.
	 */
	private boolean addPlace(MTPlace place, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statementPoints = null;
			try {
				statementPoints = statements.get(PLACES_VIEW_INSERT_STATEMENT);
				statementPoints.bindLong(1, place.getId());
				statementPoints.bindLong(2, place.getParentId());
				statementPoints.bindLong(3, MapUtils.getLon(place.getWgsLocation()));
				statementPoints.bindLong(4, MapUtils.getLat(place.getWgsLocation()));
				statementPoints.bindString(5, place.getLabel());
				if (place.getAudioFileName() != null) {
					statementPoints.bindString(6, place.getAudioFileName());
				} else {
					statementPoints.bindNull(6);
				}
				if (place.getTextFileName() != null) {
					statementPoints.bindString(7, place.getTextFileName());
				} else {
					statementPoints.bindNull(7);
				}
				statementPoints.bindLong(8, place.getZoomLevel());
				statementPoints.bindLong(9, place.getMaxZoomLevel());
				statementPoints.bindLong(10, place.getMinZoomLevel());
				statementPoints.bindLong(11, place.getPlaceTypeId());
				statementPoints.bindLong(12, place.getGeneralRanking());
				statementPoints.bindLong(13, place.getEntityType().getTypeId());
				statementPoints.bindLong(14,place.isDistinguished() ? 1 : 0);
				statementPoints.bindLong(15,place.getAltitiude());
				if (place.getSourceProgramMode() != null) {
					statementPoints.bindString(16,place.getSourceProgramMode().getSignature());
				} else {
					statementPoints.bindNull(16);
				}
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statementPoints.executeInsert();
				updateGroups(place);
				updateRankings(place);
				if (place instanceof MTEvent) {
					MTEvent event = (MTEvent) place;
					addOrUpdate(event);
				}
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (SQLException e) {
				MTLog.e(AppUtils.getTag(this), "Addition of place:" + place + " failed", e);
				return false;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Addition of place:" + place + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statementPoints != null) {
					statementPoints.clearBindings();
				}	 
			}
			return true;
		}
	}
	
	/**
	 * Updates one place with the same follow-up steps as addPlace. Null audio and text file names
	 * are bound as NULL.
	 */
	private boolean updatePlace(MTPlace place, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement statementPoints = null;
			try {
				statementPoints = statements.get(PLACES_VIEW_UPDATE_STATEMENT);
				statementPoints.bindLong(1, place.getParentId());
				statementPoints.bindLong(2, MapUtils.getLon(place.getWgsLocation()));
				statementPoints.bindLong(3, MapUtils.getLat(place.getWgsLocation()));
				statementPoints.bindString(4, place.getLabel());
				if (place.getAudioFileName() != null) {
					statementPoints.bindString(5, place.getAudioFileName());
				} else {
					statementPoints.bindNull(5);
				}
				if (place.getTextFileName() != null) {
					statementPoints.bindString(6, place.getTextFileName());
				} else {
					statementPoints.bindNull(6);
				}
				statementPoints.bindLong(7, place.getZoomLevel());
				statementPoints.bindLong(8, place.getMaxZoomLevel());
				statementPoints.bindLong(9, place.getMinZoomLevel());
				statementPoints.bindLong(10, place.getPlaceTypeId());
				statementPoints.bindLong(11, place.getGeneralRanking());
				statementPoints.bindLong(12, place.getEntityType().getTypeId());
				statementPoints.bindLong(13,place.isDistinguished() ? 1 : 0);
				statementPoints.bindLong(14,place.getAltitiude());
				if (place.getSourceProgramMode() != null) {
					statementPoints.bindString(15,place.getSourceProgramMode().getSignature());
				} else {
					statementPoints.bindNull(15);
				}
				// The id goes last because it is the where-clause parameter of the update.
				statementPoints.bindLong(16, place.getId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				statementPoints.execute();
				updateGroups(place);
				updateRankings(place);
				if (place instanceof MTEvent) {
					MTEvent event = (MTEvent) place;
					addOrUpdate(event);
				}
				if (singleTransaction) {
					getDatabase().setTransactionSuccessful();
				}
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Update of place:" + place + " failed", e);
				return false;
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (statementPoints != null) {
					statementPoints.clearBindings();
				}	 
			}
			return true;
		}
	}

	/**
	 * Chooses insert or update by whether an EVENT row exists for the event id. It has no catch,
	 * so failures reach addPlace or updatePlace and fail the place.
	 */
	private void addOrUpdate(MTEvent event) {
		synchronized (PlaceDAOLegacy.class) {
			boolean exist = exist(event, false);
			SQLiteStatement statementEvent;
			if (!exist) {
				statementEvent = statements.get(EVENT_INSERT_STATEMENT);
				statementEvent.bindLong(1,event.getEventId());
				statementEvent.bindLong(2, event.getStartTime());
				statementEvent.bindLong(3, event.getEndTime());
				statementEvent.bindLong(4, event.getEventParentId());
				statementEvent.bindLong(5, event.getEventParentProgramMode().getPlaceModeId());
				statementEvent.execute();
			} else {
				statementEvent = statements.get(EVENT_UPDATE_STATEMENT);
				statementEvent.bindLong(1, event.getStartTime());
				statementEvent.bindLong(2, event.getEndTime());
				statementEvent.bindLong(3, event.getEventParentId());
				statementEvent.bindLong(4, event.getEventParentProgramMode().getPlaceModeId());
				statementEvent.bindLong(5,event.getEventId());
				statementEvent.execute();
			}
		}
	}

	/**
	 * Counts EVENT rows for the id. An error is logged and read as absent, so the caller inserts.
	 * With singleTransaction set, the transaction wraps only the read and ends without being
	 * marked successful.
	 */
	private boolean exist(MTEvent event, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement exist = null;
			try {
				exist = statements.get(EXIST_EVENT_STATEMENT);
				exist.bindLong(1,event.getEventId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				if (exist.simpleQueryForLong() > 0) {
					return true;
				} else {
					return false;
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking of event:" + event.getEventId() + " failed", e);					
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (exist  != null) {
					exist.clearBindings();
				}
			}
			return false;
		}
	}
	
	/**
	 * Same count-based check against PLACE_TYPE_LABELS; an error is read as absent.
	 */
	private boolean exist(PlaceType placeType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement exist = null;
			try {
				exist = statements.get(EXIST_PLACE_TYPE_LABELS_STATEMENT);
				exist.bindLong(1,placeType.getTypeId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				if (exist.simpleQueryForLong() > 0) {
					return true;
				} else {
					return false;
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking of type:" + placeType + " failed", e);					
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (exist  != null) {
					exist.clearBindings();
				}
			}
			return false;
		}
	}
	
	/**
	 * Same count-based check against GROUP_TYPE_LABELS; an error is read as absent.
	 */
	private boolean exist(GroupType groupType, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement exist = null;
			try {
				exist = statements.get(EXIST_GROUPS_TYPE_LABELS_STATEMENT);
				exist.bindLong(1,groupType.getId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				if (exist.simpleQueryForLong() > 0) {
					return true;
				} else {
					return false;
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking of type:" + groupType + " failed", e);					
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (exist  != null) {
					exist.clearBindings();
				}
			}
			return false;
		}
	}
	
	public boolean existAnyPlace() {
		synchronized (PlaceDAOLegacy.class) {
			// Called for its side effect: a closed handle is reopened, and its statements are
			// recompiled by open, before the shared statement runs.
			getDatabase();
			SQLiteStatement exist = null;
			try {
				exist = statements.get(EXIST_ANY_POINT);
				if (exist.simpleQueryForLong() > 0) {
					return true;
				} else {
					return false;
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking for number of placea",e);					
			} finally {
				if (exist != null) {
					exist.clearBindings();
				}
			}
			return false;
		}
	}

	/**
	 * Counts PLACES rows with this id. addOrUpdatePlaces uses the result to choose between update
	 * and insert, so an error read as absent leads to an insert.
	 */
	private boolean exist(MTPlace place, boolean singleTransaction) {
		synchronized (PlaceDAOLegacy.class) {
			SQLiteStatement exist = null;
			try {
				exist = statements.get(EXIST_POINT_STATEMENT);
				exist.bindLong(1,place.getId());
				if (singleTransaction) {
					getDatabase().beginTransaction();
				}
				if (exist.simpleQueryForLong() > 0) {
					return true;
				} else {
					return false;
				}
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(this), "Checking of place:" + place + " failed", e);					
			} finally {
				if (singleTransaction && getDatabase().inTransaction()) {
					getDatabase().endTransaction();
				}
				if (exist != null) {
					exist.clearBindings();
				}
			}
			return false;
		}
	}
	

	/**
	 * Closes every shared handle whatever its user sets hold, then empties the map. Instances
	 * still holding a handle reopen through checkDb on their next getDatabase call.
	 */
	public static void closeAll() {
		synchronized (PlaceDAOLegacy.class) {
			for (Pair<SQLiteDatabase, Set<Object>> bases : openDatabases.values()) {
				if (bases.first != null) {
					bases.first.close();
				}
			}
			openDatabases.clear();
			SQLiteDatabase.releaseMemory();
		}
	}
	/**
	 * Closes this instance's statements, removes it from the handle's user set, and closes the
	 * handle and drops the map entry only when no user remains.
	 */
	public void closeDb() {
		synchronized (PlaceDAOLegacy.class) {
			if (statements != null) {
				for (SQLiteStatement st : statements.values()) {
					if (st != null) {
						st.close();
					}
				}
			}
			Pair<SQLiteDatabase, Set<Object>> bases = openDatabases.get(getDbFilePath());
			if (bases != null) {
				bases.second.remove(this);
				if (bases.second.size() == 0) {
					if (bases.first != null) {
						bases.first.close();
					}
					openDatabases.remove(getDbFilePath());
				}
			}
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Field order: 0 id, 1 parent, 2 max zoom, 3 lat, 4 lon, 5 label, 6 audio, 7 "1", 8 text file,
	 * 9 "1", 10 zoom, 11 min zoom, 12 group ids, 13 type, 14 group values, 15 general ranking, 16
	 * entity type, 17-20 event data, 21 distinguished, 22 altitude, 23 tags, 24 source mode. A
	 * null file name becomes the text "null".
	 */
	public static String exportToLine(MTPlace fullPlace) {
		StringBuilder sb = new StringBuilder();
		sb.append(fullPlace.getId() + ";");
		sb.append(fullPlace.getParentId() + ";");
		sb.append(fullPlace.getMaxZoomLevel() + ";");
		sb.append(MapUtils.getLat(fullPlace.getWgsLocation()) + ";");
		sb.append(MapUtils.getLon(fullPlace.getWgsLocation()) + ";");
		sb.append(fullPlace.getLabel() + ";");
		sb.append(fullPlace.getAudioFileName() + ";");
		sb.append("1;");
		sb.append(fullPlace.getTextFileName() + ";");
		sb.append("1;");
		sb.append(fullPlace.getZoomLevel() + ";");
		sb.append(fullPlace.getMinZoomLevel() + ";");
		int i = 0;
		String groupIds = "";
		String groupValues = "";
		for (Pair<Integer,Integer> pair : fullPlace.getGroupTypes()) {
			// Group ids and values are joined with '|', which decodeLine splits on after turning
			// ',' into '.'.
			groupIds = groupIds + pair.first;
			groupValues = groupValues + pair.second.toString();
			if (i < fullPlace.getGroupTypes().size()-1) {
				groupIds = groupIds +"|";
				groupValues = groupValues +"|";
			}
			i++;
		}
		// A place with no groups writes -8 as its only group id, so decodeLine finds one group
		// entry.
		if (groupIds.length() ==0) {
			groupIds = Integer.toString(-8);
		}
		sb.append(groupIds + ";");// grouptypes
		sb.append(fullPlace.getPlaceTypeId() + ";");
		sb.append(groupValues + ";");// grouptypes ranking
		sb.append(fullPlace.getGeneralRanking() + ";");
		if (fullPlace instanceof MTEvent) {
			MTEvent event = (MTEvent) fullPlace;
			sb.append(MTPlace.EntityType.EVENT.getTypeId() + ";");
			sb.append(event.getStartTime() + ";");
			sb.append(event.getEndTime() + ";");
			sb.append(event.getEventParentProgramMode().getPlaceModeId() + ";");
			sb.append(event.getEventParentId() + ";");
		} else {
			sb.append(MTPlace.EntityType.PLACE.getTypeId() + ";");
			// Non-events fill fields 17 to 20 with zeros so later fields keep their positions.
			sb.append("0;0;0;0;");
		}
		//distinguished
		sb.append(fullPlace.isDistinguished() ? "1;" : "0;");
		//altitiude
		sb.append(fullPlace.getAltitiude() + ";");
		// Field 23 is "0"; decodeLine skips tag id 0, so a line written here decodes with no tags.
		sb.append("0;");
		//source program mode
		sb.append(fullPlace.getOrginalSourceProgramMode());
		return sb.toString();
	}

	/**
	 * Number parsing errors throw NumberFormatException, a subclass of IllegalArgumentException. A
	 * line with fewer than 16 fields fails on an array index instead. Null is returned when the
	 * group ids or values split to nothing.
	 */
	public static MTPlace decodeLine(String line,SimpleProgramMode simpleProgramMode, MobiTripContext mobiTripContext, Context context) throws IllegalArgumentException {
		// Commas become dots before splitting so decimal commas parse as floats; commas inside
		// labels become dots as well.
		line = line.replace(',', '.');
		String[] fields = line.split(";");
		int placeId = Integer.valueOf(fields[0].trim());
		float generalRanking = Float.valueOf(fields[15].trim());
		int placeTypeId = Integer.valueOf(fields[13].trim());
		Set<Pair<Integer,Integer>> groupTypes = new HashSet<Pair<Integer,Integer>>();
		String[] grouptypes = fields[12].split("\\|");
		String[] groupvalues = fields[14].split("\\|");
		float sgv = 0;
		if (grouptypes.length == 0 || groupvalues.length == 0) {
			return null;
		} else {
			// A decodable field 24 replaces the mode passed in, both for the place and for an
			// event's parent mode.
			if (fields.length >= 25) {
				SimpleProgramMode tmp = SimpleProgramMode.decode(fields[24],"_"); 
				if (tmp != null) {
					simpleProgramMode = tmp;
				}
			}
			// Each id takes the value at the same index, and a missing value reuses the last one
			// parsed. Values are scaled by 100: ids "3|5" with values "0.4" give (3,40) and
			// (5,40).
			for (int i = 0; i < grouptypes.length; i++) {
				if (i < groupvalues.length) {
					sgv = Float.valueOf(groupvalues[i].trim());
				}
				int sgt = Integer.valueOf(grouptypes[i].trim());
				groupTypes.add(new Pair<Integer, Integer>(sgt, (int)(100*sgv)));
			}
			if (groupTypes.size() == 0) {
				return null;
			}
			MTPlace newMyPlace;
			// Field 16 equal to the event type id selects MTEvent using fields 17 to 20. The max
			// group ranking passed in is 100 times the last parsed group value.
			if (fields.length > 16 && Integer.valueOf(fields[16]) == MTPlace.EntityType.EVENT.getTypeId()) {
				newMyPlace = (new MTEvent(placeId, Integer.valueOf(fields[1].trim())	,
						MapUtils.getWgsPoint(Long.valueOf(fields[3].trim()), Long.valueOf(fields[4].trim())),Long.valueOf(fields[17]),Long.valueOf(fields[18]),
						(int)(100*sgv), (int) (100 * generalRanking), Integer.valueOf(fields[10].trim()), 
						Integer.valueOf(fields[2].trim()), Integer.valueOf(fields[11].trim()), groupTypes, placeTypeId,
						fields[5].trim(), fields[8].trim(), fields[6].trim(), simpleProgramMode,new SimpleProgramMode(simpleProgramMode.getProgramId(),Integer.valueOf(fields[19]),simpleProgramMode.getLanguageId()),Integer.valueOf(fields[20])));
			} else {
				newMyPlace =(new MTPlace(placeId,Integer.valueOf(fields[1].trim()),
						MapUtils.getWgsPoint(Long.valueOf(fields[3].trim()),Long.valueOf(fields[4].trim())), (int)(100*sgv),
						(int) (100*generalRanking),Integer.valueOf(fields[10].trim()), Integer.valueOf(fields[2].trim()), Integer.valueOf(fields[11].trim()), groupTypes, placeTypeId, fields[5].trim(), fields[8].trim(),
						fields[6].trim(),simpleProgramMode));
			}
			// Distinguished and altitude are read only when the line has fields 21 and 22.
			if (fields.length >= 23) {
				newMyPlace.setDistinguished(Integer.valueOf(fields[21]) == 1);
				newMyPlace.setAltitiude(Integer.valueOf(fields[22]));
			}
			// Tag 0 is skipped, negative ids are stored as absolute values but looked up signed,
			// bad entries are logged and skipped, and the last on-map tag wins. Example: "4|-7|0"
			// gives tags 4 and 7.
			if (fields.length >= 24) {
				String[] tagSts = fields[23].split("\\|");
				List<Integer> tagIds = new ArrayList<>();
				Integer onMapTagId = null;
				for (String s : tagSts) {
					try {
						int tagId = Integer.valueOf(s);
						if (tagId != 0) {
							tagIds.add(Math.abs(tagId));
							InformationTag tag = ProgramModesManager.getTag(tagId);
							if (tag != null && tag.isShowOnMap()) {
								onMapTagId = tag.getId();
							}
						}
					}catch (Exception e) {
						MTLog.e(AppUtils.getTag(PlaceDAOLegacy.class), "Incorrect tag format",e);
					}
				}
				newMyPlace.setTagsId(tagIds, onMapTagId);
				return newMyPlace;
			} else {
				return newMyPlace;
			}
		}
	}

	public SimpleProgramMode getSimpleProgramMode() {
		return simpleProgramMode;
	}

	SingleActionManager<Void> getSingleLoaderActionManager() {
		return singleLoaderActionManager;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Logs the failure, reports it with the database path, and shows the database access error. It
	 * returns normally, so open ends without an exception.
	 */
	private void throwDbAccessException(Throwable t) {
		MTLog.e(AppUtils.getTag(this), "Access to database failed", t);
		BugSenseHandler.sendException(new MobiTripException("Problem with access to database: " + getDbFilePath(), t));
		MobiTripActivity.showCriticalErrorMessage(R.string.ci_db_access_error,mobiTripContext);
	}
}
