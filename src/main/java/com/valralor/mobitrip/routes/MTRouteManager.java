/*
 * Keeps the route data of one program mode in a SQLite file and mirrors part of it in memory.
 * loadAllDataFromDatabaseToCache reads route types, routes, their way points, place links, modes
 * and tags, joins them by route id in temporary maps, and stores finished MTRoute objects in
 * mobiRouts; the getters then answer from these maps without touching the database. Route and way
 * point texts are not cached and are read one at a time on request. The write and delete methods
 * run inside a transaction, change only the database, and leave the maps as of the last load.
 * Every database method is synchronized, gets the database from getDatabaseAndLock and calls
 * releaseDatabaseLock in its finally block.
 */
package com.valralor.mobitrip.routes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseArray;

import com.bugsense.trace.BugSenseHandler;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.instaling.InstallProgressDialog;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseContainer;
import com.valralor.mobitrip.utils.DatabaseHelper;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database helper for the routes.mgd file kept under the program mode's route directory; it hands
 * VERSION to DatabaseHelper and registers MTRouteDatabaseUpgrade in the constructor.
 */
public class MTRouteManager extends DatabaseHelper {
    /**
     * Schema version passed to DatabaseHelper when the manager is built.
     */
    public static final int VERSION = 4;


    private static final String TABLE_ROUTE_TYPES = "route_types";

    private static final String TABLE_ROUTES = "routes";

    private static final String TABLE_ROUTE_TEXT = "route_text";

    private static final String TABLE_WAY_POINTS = "way_points";

    private static final String TABLE_WAY_POINT_TEXT = "way_point_text";

    private static final String TABLE_MODES = "modes";

    /**
     * place_list holds two kinds of rows: a place tied to a way point carries that way point's
     * order number, while a place tied to the whole route carries -1 (written in
     * addOrUpdateToDatabase, split again on load).
     */
    private static final String TABLE_PLACE_LIST = "place_list";
    static final String TABLE_TAG_TO_ROUTE = "tag_to_route";
    static final String COLUMN_TAG_ROUTE_ID = "ROUTE_ID";
    static final String COLUMN_TAG_ID = "TAG_ID";
    /**
     * addOrUpdateToDatabase always writes 0 into this column.
     */
    static final String COLUMN_TAG_ON_MAP =  "ON_MAP";


    private static final String COLUMN_ROUTE_TYPE_ID = "id";

    private static final String COLUMN_MODES_MODE_ID = "mode_id";
    private static final String COLUMN_MODES_ROUTE_ID = "route_id";

    private static final String COLUMN_PLACE_LIST_PLACE_ID = "place_id";
    private static final String COLUMN_PLACE_LIST_ROUTE_ID = "route_id";
    private static final String COLUMN_PLACE_LIST_WP_NUMBER = "way_point_number";

    private static final String COLUMN_ROUTE_TEXT_ROUTE_ID = "route_id";
    private static final String COLUMN_ROUTE_TEXT_TEXT = "route_text";

    private static final String COLUMN_WAY_POINT_TEXT_ROUTE_ID = "route_id";
    private static final String COLUMN_WAY_POINT_TEXT_WAY_POINT_ID = "way_point_id";
    private static final String COLUMN_WAY_POINT_TEXT_TEXT = "way_point_text";

    private static final String COLUMN_ROUTE_ID = "id";

    private static final String COLUMN_ROUTE_ICON_TYPE_ID = "typeId";
    private static final String COLUMN_ROUTE_PROGRAM_ID = "programId";
    private static final String COLUMN_LANGUAGE_ID = "languageId";
    private static final String COLUMN_ROUTE_TYPE = "type";
    private static final String COLUMN_ROUTE_TIME_UP = "timeUp";
    private static final String COLUMN_ROUTE_TIME_DOWN = "timeDown";
    private static final String COLUMN_ROUTE_COLOR  = "color";
    private static final String COLUMN_ROUTE_DIFFICULT  = "difficult";
    private static final String COLUMN_ROUTE_WIDTH  = "width";
    private static final String COLUMN_ROUTE_ZOOM = "zoom";
    private static final String COLUMN_ROUTE_TITLE = "title";
    
    /**
     * Written from a boolean and read back as an int that counts as true only when it equals 1.
     */
    private static final String COLUMN_ACTIVE_PROFILE = "activateProfile";

    public static final int MAXIMUM_OPEN_TRYS = 5;


    private static final String COLUMN_WAY_POINT_ROUTE_ID = "route_id";
    /**
     * Latitude and longitude are written with MapUtils.getLat and getLon and read back as longs
     * that feed MapUtils.getWgsPoint.
     */
    private static final String COLUMN_WAY_POINT_LAT = "positionLat";
    private static final String COLUMN_WAY_POINT_LON = "positionLon";
    private static final String COLUMN_WAY_POINT_TITLE = "title";
    /**
     * One flags value per way point, written from getPointFlags and decoded on load into the
     * active, break and icon flags.
     */
    private static final String COLUMN_WAY_POINT_ACTIVE = "active";
    private static final String COLUMN_WAY_POINT_WP_NUMBER = "way_point_number";
    private static final String COLUMN_WAY_POINT_HEIGHT = "height";

    private static final String COLUMN_ROUTE_TYPE_TITLE = "title";

    /**
     * Route id to route, refilled by loadAllDataFromDatabaseToCache and read by the cache getters.
     */
    private Map<Integer,MTRoute> mobiRouts;
    /**
     * Type id to route type; refilled by both load methods and used to resolve each route's type
     * column.
     */
    private Map<Integer,MTRouteType> routeTypes;
    /**
     * Route id to tag ids; getMobiRouteTagsIdFromCache returns a copy of an entry, or an empty
     * list when the id has none.
     */
    private Map<Integer, List<Integer>> tagsAssigement = new HashMap<Integer,List<Integer>>();

    private SimpleProgramMode simpleProgramMode;

    /**
     * Set only when loadAllDataFromDatabaseToCache gets through, including when it finds no
     * routes; a failed load leaves it unchanged.
     */
    private boolean cacheLoaded = false;

    private MobiTripContext mobiTripContext;

    /**
     * Builds empty maps only; nothing is read from the database until one of the load methods is
     * called.
     */
    MTRouteManager(SimpleProgramMode simpleProgramMode,MobiTripContext mobiTripContext, Context context) {
	super(VERSION,mobiTripContext, context);
	this.mobiTripContext = mobiTripContext;
	this.simpleProgramMode = simpleProgramMode;
	mobiRouts = new HashMap<Integer, MTRoute>();
	routeTypes = new HashMap<Integer, MTRouteType>();
	tagsAssigement = new HashMap<Integer,List<Integer>>();
    registerDatabaseUpgrader(new MTRouteDatabaseUpgrade());


    }

    /**
     * Returns a new manager whose caches stay empty until a load call.
     */
    public static MTRouteManager getAndOpen(SimpleProgramMode simpleProgramMode,MobiTripContext mobiTripContext,Context context) {

		return new MTRouteManager(simpleProgramMode,mobiTripContext,context);
    }

    @Override
    public String getDatabaseDir() {
	return  getDatabaseDir(simpleProgramMode);
    }

    @Override
    public String getDatabaseFile() {
	return "routes.mgd";
    }

    @Override
    public String getDatabaseAsset() {
	return "routes.mgd";
    }

    /**
     * Static form of the path so callers can locate the routes file for a program mode without
     * building a manager.
     */
    public static File getDatabaseFile(SimpleProgramMode programMode) {
	return new File(getDatabaseDir(programMode),"routes.mgd");
    }


    private static String getDatabaseDir(SimpleProgramMode programMode) {
	return AppUtils.getProgramPath(DirUtils.APPLICATION_ROUTE_DIR, programMode);
    }

    public SimpleProgramMode getSimpleProgramMode() {
	return simpleProgramMode;
    }

    /**
     * Convert collection of integer elements to string in form nr1,nr2,...,nrN
     * @param collection collection of Integers
     * @return string defined as above
     */
    private static String getCommaSeparatorString(Collection<Integer> collection) {
	StringBuilder builder = new StringBuilder();
	Iterator<Integer> i = collection.iterator();

	for (int x = 0; x < collection.size(); x++) {
	    builder.append(i.next().toString());
	    if (x < collection.size()-1) builder.append(",");
	}
	return builder.toString();
    }

    /**
     * Clears routeTypes and refills it from route_types. On any exception it reports through
     * throwDbAccessException and returns ERROR, and the map may then hold only the rows read
     * before the failure.
     */
    public synchronized ProgramModesManager.SQLCommandResult loadRouteTypesFromDatabaseToCache() {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	Cursor routeTypCursor = null;
	try {

	    routeTypes.clear();
	    routeTypCursor = innerdatabase.query(MTRouteManager.TABLE_ROUTE_TYPES, new String[]{MTRouteManager.COLUMN_ROUTE_TYPE_ID, MTRouteManager.COLUMN_ROUTE_TYPE_TITLE}, null, null, null, null, null);
	    // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
	    // never runs and the map stays empty.
	    routeTypCursor.moveToFirst();
	    while (!routeTypCursor.isAfterLast()) {
		int id = routeTypCursor.getInt(0);
		MTRouteType type = new MTRouteType(id, routeTypCursor.getString(1));
		routeTypes.put(id, type);
		routeTypCursor.moveToNext();
	    }
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    throwDbAccessException(e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally {
	    if (routeTypCursor!=null) routeTypCursor.close();
	    releaseDatabaseLock();
	}
    }

    public Map<Integer,MTRouteType> getMobiRouteTypesFromCache()
    {
	return routeTypes;
    }

    /**
     * Unknown type ids fall back to MTRouteType.getDefaultRouteType, the same fallback the route
     * load uses.
     */
    public MTRouteType getMobiRouteTypeFromCache(int typeId)
    {
	MTRouteType ret = routeTypes.get(typeId);
	if (ret == null) ret = MTRouteType.getDefaultRouteType();
	return ret;
    }

    /**
     * Returns a new list, so callers may change it without touching the cache; order follows the
     * HashMap and is not defined.
     */
    public List<MTRoute> getMobiRouteFromCache()
    {
	return new ArrayList<>(mobiRouts.values());
    }

    public MTRoute getMobiRouteFromCache(int id)
    {
	return mobiRouts.get(id);
    }

    /**
     * Scans every cached route and matches only the route-level related place ids (place_list rows
     * with -1), not places attached to single way points; fullPlace must not be null.
     */
    public List<MTRoute>  getMobiRouteFromCache(MTPlace fullPlace)
    {
	List<MTRoute>  ret = new ArrayList<>();
	for (MTRoute route : mobiRouts.values()) {
	    if (route.getRelatedPlacesIds().contains(fullPlace.getId())) ret.add(route);
	}
	return ret;
    }

    /**
     * Copies the stored list so the caller cannot change the map's entry.
     */
    public List<Integer> getMobiRouteTagsIdFromCache(int routeId)
    {
	List<Integer> ret = new ArrayList<Integer>();
	List<Integer> tagsId = tagsAssigement.get(routeId);
	if (tagsId!=null) ret.addAll(tagsId);
	return ret;
    }

    /**
     * Same test as getMobiRouteFromCache(MTPlace) but stops at the first matching route.
     */
    public boolean hasPlaceRoutesOnCache(MTPlace fullPlace)
    {
	boolean ret = false;
	for (MTRoute route : mobiRouts.values()) {
	    if (route.getRelatedPlacesIds().contains(fullPlace.getId())) {
		ret = true;
		break;
	    }
	}
	return ret;
    }



    /**
     * Both loaders always run, even if the first fails, and the result is true only when both
     * return SUCCESS.
     */
    public synchronized boolean loadAllDataFromDatabase() {
	ProgramModesManager.SQLCommandResult res1 = loadAllDataFromDatabaseToCache();
	ProgramModesManager.SQLCommandResult res2 = loadRouteTypesFromDatabaseToCache();
	return ( res1== ProgramModesManager.SQLCommandResult.SUCCESS) &&
		( res2
		== ProgramModesManager.SQLCommandResult.SUCCESS);

	}

    /**
     * Rebuilds the whole cache in one pass: types, then routes for this program id, then place
     * links, way points, modes and tags, which are first grouped by route id in local maps and
     * then attached to the routes. On any exception it reports through throwDbAccessException and
     * returns ERROR; the maps may then be partly refilled and cacheLoaded keeps its old value.
     */
    public synchronized ProgramModesManager.SQLCommandResult loadAllDataFromDatabaseToCache() {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	Cursor routeTypCursor = null;
	Cursor routeCursor = null;
	Cursor placeListCursor = null;
	Cursor wayPointsCursor = null;
	Cursor modesCursor = null;
	Cursor tagsCursor = null;
	try {

	    // Types are read first because each route row is resolved against routeTypes below.
	    routeTypes.clear();
	    routeTypCursor = innerdatabase.query(MTRouteManager.TABLE_ROUTE_TYPES, new String[]{MTRouteManager.COLUMN_ROUTE_TYPE_ID, MTRouteManager.COLUMN_ROUTE_TYPE_TITLE}, null, null, null, null, null);
	    routeTypCursor.moveToFirst();
	    while (!routeTypCursor.isAfterLast()) {
		int id = routeTypCursor.getInt(0);
		MTRouteType type = new MTRouteType(id,routeTypCursor.getString(1));
		routeTypes.put(id, type);
		routeTypCursor.moveToNext();
	    }

	    mobiRouts.clear();
	    // Only rows whose program id equals the lower-cased program id of this mode are loaded;
	    // addOrUpdateToDatabase stores the lower-cased id passed through getMainProgramId, so a
	    // route comes back only when the two agree.
	    routeCursor = innerdatabase.query(MTRouteManager.TABLE_ROUTES, new String[]{MTRouteManager.COLUMN_ROUTE_ID, MTRouteManager.COLUMN_ROUTE_PROGRAM_ID, MTRouteManager.COLUMN_LANGUAGE_ID,COLUMN_ROUTE_TITLE,
			    COLUMN_ROUTE_TYPE,COLUMN_ROUTE_TIME_UP,COLUMN_ROUTE_TIME_DOWN,COLUMN_ROUTE_COLOR,COLUMN_ROUTE_DIFFICULT,COLUMN_ROUTE_WIDTH,COLUMN_ROUTE_ZOOM,COLUMN_ACTIVE_PROFILE,COLUMN_ROUTE_ICON_TYPE_ID}, COLUMN_ROUTE_PROGRAM_ID+" = ?" , new String[]{simpleProgramMode.getProgramId().toLowerCase()}, null, null, null);
	    routeCursor.moveToFirst();

	    while (!routeCursor.isAfterLast())
	    {
		// Column 4 is the type id; a type missing from routeTypes falls back to the default type.
		MTRouteType type = routeTypes.get(routeCursor.getInt(4));
		if (type==null) type = MTRouteType.getDefaultRouteType();
		int routeId = routeCursor.getInt(0);
		// Arguments are taken by index from the column list above, not in its order: typeId (12)
		// comes before color (7), width (9) and zoom (10), and activateProfile (11) is turned into
		// a boolean.
		MTRoute route =  new MTRoute(routeId,
			routeCursor.getString(1).toLowerCase(),
			routeCursor.getInt(2),
			routeCursor.getString(3),
			routeCursor.getInt(5),
			routeCursor.getInt(6),
			MTRoute.DifficultLevel.getById(routeCursor.getInt(8)),
			type,
			routeCursor.getInt(12),
			routeCursor.getInt(7),
			routeCursor.getInt(9),
			routeCursor.getInt(10),
			routeCursor.getInt(11)==1
		);
		// Gives the route the tags from tagsAssigement; routes that have rows in tag_to_route get
		// them replaced further down.
		route.setTagsId(getMobiRouteTagsIdFromCache(routeId));
		mobiRouts.put(routeId, route);
		routeCursor.moveToNext();
	    }
	    // Returning here also keeps the "in (...)" lists built below from ever being empty.
	    if (mobiRouts.size()==0) { //routes are empty - we cannot go further
		cacheLoaded = true;
		return ProgramModesManager.SQLCommandResult.SUCCESS;
	    }
	    // entries maps route id to (place id, way point number) pairs; relatedAssigement maps
	    // route id to place ids linked to the route as a whole.
	    Map<Integer, List<Pair<Integer,Integer>>> entries = new HashMap<Integer, List<Pair<Integer,Integer>>>();
	    Map<Integer, List<Integer>> relatedAssigement = new HashMap<Integer, List<Integer>>();
	    placeListCursor = innerdatabase.rawQuery("select "+COLUMN_PLACE_LIST_ROUTE_ID+","+COLUMN_PLACE_LIST_PLACE_ID+","+COLUMN_PLACE_LIST_WP_NUMBER+" from "+TABLE_PLACE_LIST+" where "+COLUMN_PLACE_LIST_ROUTE_ID
			    +" in (" + getCommaSeparatorString(mobiRouts.keySet()) + ")",
		    new String[]{}
	    );
	    placeListCursor.moveToFirst();
	    while (!placeListCursor.isAfterLast())
	    {
		Integer routeId = placeListCursor.getInt(0);
		int wayPointId = placeListCursor.getInt(2);
		int placeId = placeListCursor.getInt(1);
		// The -1 marker picks the map: a row (route 5, place 40, number 3) adds (40, 3) to
		// entries[5], while (route 5, place 41, -1) adds 41 to relatedAssigement[5].
		if (wayPointId!=-1) {
		    List<Pair<Integer,Integer>> plList = entries.get(routeId);
		    if (plList==null) {
			plList = new ArrayList<Pair<Integer,Integer>>();
			entries.put(routeId, plList);
		    }
		    plList.add(new Pair<Integer,Integer>(placeId,wayPointId));
		} else
		{
		    List<Integer> plList = relatedAssigement.get(routeId);
		    if (plList==null) {
			plList = new ArrayList<Integer>();
			relatedAssigement.put(routeId, plList);
		    }
		    plList.add(placeId);
		}

		placeListCursor.moveToNext();
	    }


	    // Way points are joined with routes and filtered by program id, not by the collected route
	    // ids. The program id is lower-cased here, as in the route query above.
	    wayPointsCursor = innerdatabase.rawQuery("select "+COLUMN_WAY_POINT_ROUTE_ID+","+TABLE_WAY_POINTS+"."+COLUMN_WAY_POINT_TITLE+","+COLUMN_WAY_POINT_WP_NUMBER+","+COLUMN_WAY_POINT_LON+","+COLUMN_WAY_POINT_LAT+", "+COLUMN_ROUTE_PROGRAM_ID+", "+COLUMN_WAY_POINT_ACTIVE+","+COLUMN_WAY_POINT_HEIGHT+" from "+TABLE_WAY_POINTS+" join "+TABLE_ROUTES+" on "+COLUMN_WAY_POINT_ROUTE_ID+" = "+COLUMN_ROUTE_ID+
			    " where "+MTRouteManager.COLUMN_ROUTE_PROGRAM_ID+" =?",
		    new String[]{simpleProgramMode.getProgramId().toLowerCase()}
	    );

	    Map<Integer,List<MTRouteWayPoint>> routeToWayPoints = new HashMap<Integer,List<MTRouteWayPoint>>();
	    wayPointsCursor.moveToFirst();
	    while (!wayPointsCursor.isAfterLast()) {
		int routeId = wayPointsCursor.getInt(0);
		int wpLinearNumber = wayPointsCursor.getInt(2);
		// Collects the places attached to this way point: with entries[5] = [(40,3), (42,3),
		// (43,4)], way point 3 of route 5 gets [40, 42]. entry.second is unboxed, so the test
		// compares values.
		List<Integer> pointList = new ArrayList<Integer>();

		List<Pair<Integer,Integer>> res = entries.get(routeId);
		if (res!=null) {
		    for (Pair<Integer, Integer> entry : res) {
			if (entry.second == wpLinearNumber) pointList.add(entry.first);
		    }
		}
		// One stored flags value is decoded three times for the active, break point and icon
		// flags.
		int active = wayPointsCursor.getInt(6);
		MTRouteWayPoint routeWayPoint = new MTRouteWayPoint(routeId,
			wpLinearNumber,
			MapUtils.getWgsPoint(wayPointsCursor.getLong(4),wayPointsCursor.getLong(3)),
			wayPointsCursor.getInt(7),
					MTRouteWayPoint.isActivePointFlag(active),
				    MTRouteWayPoint.isBreakPoint(active),
				MTRouteWayPoint.isIconPointFlag(active),
			wayPointsCursor.getString(1),
			pointList,
			simpleProgramMode
			);
		// Way points of a route are kept in the order the cursor returns them.
		List<MTRouteWayPoint> wayPointList = routeToWayPoints.get(routeId);
		if (wayPointList==null) {
		    wayPointList = new ArrayList<MTRouteWayPoint>();
		    routeToWayPoints.put(routeId, wayPointList);
		}
		wayPointList.add(routeWayPoint);
		wayPointsCursor.moveToNext();
	    }

	    // Gathers every mode id stored for each loaded route.
	    Map<Integer,List<Integer>> routeToModes = new HashMap<Integer,List<Integer>>();
	    modesCursor = innerdatabase.query(MTRouteManager.TABLE_MODES, new String[]{MTRouteManager.COLUMN_MODES_ROUTE_ID, MTRouteManager.COLUMN_MODES_MODE_ID},
		    COLUMN_MODES_ROUTE_ID+" in ("+ getCommaSeparatorString(mobiRouts.keySet())+")", new String[]{}, null, null, null);
	   modesCursor.moveToFirst();
	    while (!modesCursor.isAfterLast()) {
		int routeId = modesCursor.getInt(0);
		List<Integer> modes = routeToModes.get(routeId);
		if (modes==null) {
		    modes = new ArrayList<Integer>();
		    routeToModes.put(routeId, modes);
		}
		modes.add(modesCursor.getInt(1));
		modesCursor.moveToNext();
	    }

	    // Gathers every tag id stored for each loaded route.
	    Map<Integer,List<Integer>> routeToTags = new HashMap<Integer,List<Integer>>();

	    tagsCursor = innerdatabase.query(MTRouteManager.TABLE_TAG_TO_ROUTE,new String[]{MTRouteManager.COLUMN_TAG_ROUTE_ID, MTRouteManager.COLUMN_TAG_ID},
		    COLUMN_TAG_ROUTE_ID+" in ("+ getCommaSeparatorString(mobiRouts.keySet())+")", new String[]{}, null, null, null);
	    tagsCursor.moveToFirst();
	    while (!tagsCursor.isAfterLast()) {
		int routeId = tagsCursor.getInt(0);
		List<Integer> tags = routeToTags.get(routeId);
		if (tags==null) {
		    tags = new ArrayList<>();
		    routeToTags.put(routeId, tags);
		}
		tags.add(tagsCursor.getInt(1));
		tagsCursor.moveToNext();
	    }


	    // Only routes that have rows in a table are touched here; the others keep what they were
	    // given at construction. The null check covers route ids that are not in mobiRouts.
	    for (Integer routeId : routeToWayPoints.keySet()) {
		MTRoute route = mobiRouts.get(routeId);
		if (route!=null) route.setWayPoints( routeToWayPoints.get(routeId));
	    }
	    for (Integer routeId : routeToModes.keySet()) {
		MTRoute route = mobiRouts.get(routeId);
		if (route!=null) route.setPlaceModes(routeToModes.get(routeId));
	    }
	    for (Integer routeId : relatedAssigement.keySet()) {
		MTRoute route = mobiRouts.get(routeId);
		if (route!=null) route.setRelatedPlacesIds(relatedAssigement.get(routeId));
	    }

	    for (Integer routeId : routeToTags.keySet()) {
		MTRoute route = mobiRouts.get(routeId);
		if (route!=null) route.setTagsId(routeToTags.get(routeId));
	    }

	    // Set only after all parts have been attached, so a failure above leaves the flag as it
	    // was.
	    cacheLoaded = true;
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    throwDbAccessException(e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    // All six cursors are closed whether the load got through or not, then the lock is
	    // released.
	    if (routeTypCursor!=null) routeTypCursor.close();
	    if (routeCursor!=null) routeCursor.close();
	    if (placeListCursor!=null) placeListCursor.close();
	    if (wayPointsCursor!=null) wayPointsCursor.close();
	    if (modesCursor!=null) modesCursor.close();
	    if (tagsCursor!=null) tagsCursor.close();
	    releaseDatabaseLock();
	}
    }

    public synchronized boolean isCacheLoaded() {
	return cacheLoaded;
    }


    /**
     * Returns the text of the first row for the route and way point id pair, or null when the
     * database is unavailable, no row exists or the read fails; failures are only logged, not
     * reported like load errors.
     */
    public synchronized String getMTWayPointTextFromDatabase(int routeId, int wayPointId) {
	Cursor cursor = null;
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return null;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {

	    cursor = innerdatabase.query(MTRouteManager.TABLE_WAY_POINT_TEXT,
		    new String[]{MTRouteManager.COLUMN_WAY_POINT_TEXT_TEXT},
		    MTRouteManager.COLUMN_WAY_POINT_TEXT_ROUTE_ID+" = ? and "+MTRouteManager.COLUMN_WAY_POINT_TEXT_WAY_POINT_ID+" = ? ",
		    new String[]{Integer.toString(routeId),Integer.toString(wayPointId)},null,null,null
	    );
	    cursor.moveToFirst();
	    if (cursor.isAfterLast())
	    {
		return null;
	    }
	    return  cursor.getString(0);

	} catch (Throwable e)
	{
	    MTLog.e(AppUtils.getTag(this),"Text read failed",e);
	} finally
	{
	    if (cursor!=null) cursor.close();
	    releaseDatabaseLock();
	}
	return null;
    }

    /**
     * Same lookup as the way point text, keyed by route id alone, with null for no database, no
     * row or a failed read.
     */
    public synchronized String getMobiRouteText(int routeId)
    {
	Cursor cursor = null;
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return null;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {

	    cursor = innerdatabase.query(MTRouteManager.TABLE_ROUTE_TEXT,
		    new String[]{MTRouteManager.COLUMN_ROUTE_TEXT_TEXT},
		    MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID+" = ?",
		    new String[]{Integer.toString(routeId)},null,null,null
	    );
	    cursor.moveToFirst();
	    if (cursor.isAfterLast())
	    {
		return null;
	    }
	    return  cursor.getString(0);

	} catch (Throwable e)
	{
	    MTLog.e(AppUtils.getTag(this),"Text read failed",e);
	} finally
	{
	    if (cursor!=null) cursor.close();
	    releaseDatabaseLock();
	}
	return null;
    }

    /**
     * Reports rather than throws: logs the error, sends it through BugSenseHandler and shows the
     * critical database error message, after which the callers return ERROR.
     */
    private void throwDbAccessException(Throwable t) {
	MTLog.e(AppUtils.getTag(this), "Access to database failed", t);
	BugSenseHandler.sendException(new MobiTripException("Problem with access to database",t));
	MobiTripActivity.showCriticalErrorMessage(R.string.ci_db_access_error, mobiTripContext);
    }


    /**
     * Replaces the type row with the same id by deleting it and inserting the new values in one
     * transaction; if the insert fails, the transaction ends without being marked successful and
     * the delete is rolled back. The routeTypes cache is not updated.
     */
    public synchronized ProgramModesManager.SQLCommandResult addOrUpdateRouteTypeToDatabase(MTRouteType type) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    innerdatabase.delete(MTRouteManager.TABLE_ROUTE_TYPES, MTRouteManager.COLUMN_ROUTE_TYPE_ID + " = ?", new String[]{type.getId() + ""});
	    ContentValues values = new ContentValues();
	    values.put(MTRouteManager.COLUMN_ROUTE_TYPE_ID, type.getId());
	    values.put(MTRouteManager.COLUMN_ROUTE_TYPE_TITLE, type.getTitle());
	    innerdatabase.insertOrThrow(MTRouteManager.TABLE_ROUTE_TYPES, null, values);
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    MTLog.e(AppUtils.getTag(this),"Mode update failed",e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    // inTransaction is checked because beginTransaction itself may be what failed, and then
	    // there is no transaction to end.
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}
    }



    /**
     * Deletes the listed types in one transaction and skips null ids, which also add no progress.
     * Only SQLException is caught; other exceptions leave the method after the finally block has
     * ended the transaction and released the lock. Routes still pointing at a removed type get the
     * default type on the next load.
     */
    public synchronized ProgramModesManager.SQLCommandResult removeRouteTypeId(final List<Integer> ids, final ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    for (Integer id : ids) {
		if (id!=null)
		{
		    innerdatabase.delete(MTRouteManager.TABLE_ROUTE_TYPES, MTRouteManager.COLUMN_ROUTE_TYPE_ID + " = ?", new String[]{Integer.toString(id)});
		if (progressStructure!=null)
		{
		    // Progress is counted per id as it is deleted, before the transaction is known to
		    // commit.
		    progressStructure.setProgress(progressStructure.getProgress()+1);
		    if (progressDialog!=null)
			MobiTripActivity.getPropertyHandler().post(new Runnable() {
			    @Override
			    public void run() {
				progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);
			    }
			});
		}
		}
	    }
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	}
	catch (SQLException e)
	{
	    MTLog.e(AppUtils.getTag(this),"Remove type failed",e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}
    }

    /**
     * Removes each listed route together with its rows in modes, place_list, way_points,
     * tag_to_route, route_text and way_point_text, all in one transaction; null ids are skipped
     * and add no progress. Only SQLException is caught, as in removeRouteTypeId.
     */
    public synchronized ProgramModesManager.SQLCommandResult removeRouteById(final List<Integer> ids, final ProgressStructure progressStructure, final InstallProgressDialog progressDialog) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    for (Integer id : ids) {
		if (id!=null) {
		    innerdatabase.delete(MTRouteManager.TABLE_MODES, MTRouteManager.COLUMN_MODES_ROUTE_ID + " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_PLACE_LIST, MTRouteManager.COLUMN_PLACE_LIST_ROUTE_ID + " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_ROUTES, MTRouteManager.COLUMN_ROUTE_ID+ " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_WAY_POINTS, MTRouteManager.COLUMN_WAY_POINT_ROUTE_ID+ " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_TAG_TO_ROUTE, MTRouteManager.COLUMN_TAG_ROUTE_ID+ " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_ROUTE_TEXT, MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID+ " = ?", new String[]{Integer.toString(id)});
		    innerdatabase.delete(MTRouteManager.TABLE_WAY_POINT_TEXT, MTRouteManager.COLUMN_WAY_POINT_TEXT_ROUTE_ID+ " = ?", new String[]{Integer.toString(id)});
		    if (progressStructure!=null)
		    {
			progressStructure.setProgress(progressStructure.getProgress()+1);
			if (progressDialog!=null)
			    MobiTripActivity.getPropertyHandler().post(new Runnable() {
				@Override
				public void run() {
				    progressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.INSTALLING);
				}
			    });
		    }
		}
	    }
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	}
	catch (SQLException e)
	{
	    MTLog.e(AppUtils.getTag(this),"Remove route failed",e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}
    }


    /**
     * Keys are (route id, way point id) pairs. The old row is always deleted first, so a null text
     * removes the entry and a non-null one replaces it; one failed insert rolls back the whole
     * map.
     */
    public synchronized ProgramModesManager.SQLCommandResult addOrUpdateWaypointText(Map<Pair<Integer,Integer>,String> wayPointsText) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    // A single ContentValues is reused and cleared before each row.
	    ContentValues values  = new ContentValues();
	    for (Pair<Integer,Integer> pairedId : wayPointsText.keySet()) {
		if (pairedId!=null) {
		    innerdatabase.delete(MTRouteManager.TABLE_WAY_POINT_TEXT, MTRouteManager.COLUMN_WAY_POINT_TEXT_ROUTE_ID+" = ? and "+MTRouteManager.COLUMN_WAY_POINT_TEXT_WAY_POINT_ID+" = ? ",
			    new String[]{pairedId.first.toString(),pairedId.second.toString()});
		    String tx = wayPointsText.get(pairedId);
		    if (tx!=null) {
			values.clear();
			values.put(MTRouteManager.COLUMN_WAY_POINT_TEXT_ROUTE_ID, pairedId.first);
			values.put(MTRouteManager.COLUMN_WAY_POINT_TEXT_WAY_POINT_ID, pairedId.second);
			values.put(MTRouteManager.COLUMN_WAY_POINT_TEXT_TEXT, tx);
			innerdatabase.insertOrThrow(MTRouteManager.TABLE_WAY_POINT_TEXT, null, values);
		    }
		}
	    }
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    // The log message lists every text in the map, not just the one that failed.
	    MTLog.e(AppUtils.getTag(this),"Text update failed for waypoint "+wayPointsText.values(),e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}
    }

    /**
     * Same delete-then-insert scheme per route id: a null text only removes the row, and any
     * failure rolls back all routes in the map.
     */
    public synchronized ProgramModesManager.SQLCommandResult addOrUpdateRoutesText(Map<Integer,String> routesText) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    ContentValues values = new ContentValues();
	    for (Integer id : routesText.keySet()) {
		if (id!=null) {
		    innerdatabase.delete(MTRouteManager.TABLE_ROUTE_TEXT, MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID+" = ?", new String[] {id+""});
			String tx = routesText.get(id);
			if (tx!=null) {
			    values.clear();
			    values.put(MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID, id);
			    values.put(MTRouteManager.COLUMN_ROUTE_TEXT_TEXT, tx);
			    innerdatabase.insertOrThrow(MTRouteManager.TABLE_ROUTE_TEXT, null, values);
			}


		}
	    }
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    MTLog.e(AppUtils.getTag(this),"Text update failed for routes "+routesText.values(),e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}
    }




    /*
     * Stores value in database
     */
    public synchronized ProgramModesManager.SQLCommandResult addOrUpdateToDatabase(Collection<MTRoute> mobiRoutes) {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;
	SQLiteDatabase  innerdatabase = container.getDatabase();
	try {
	    innerdatabase.beginTransaction();
	    for (MTRoute route : mobiRoutes)
	    {
		innerdatabase.execSQL("delete from "+MTRouteManager.TABLE_MODES + " where "+MTRouteManager.COLUMN_MODES_ROUTE_ID+ " = "+route.getId());
		innerdatabase.delete(MTRouteManager.TABLE_PLACE_LIST, MTRouteManager.COLUMN_PLACE_LIST_ROUTE_ID + " = ?", new String[] {route.getId()+""});
		innerdatabase.delete(MTRouteManager.TABLE_WAY_POINTS, MTRouteManager.COLUMN_WAY_POINT_ROUTE_ID + " = ?", new String[] {route.getId()+""});
		innerdatabase.delete(MTRouteManager.TABLE_ROUTES, MTRouteManager.COLUMN_ROUTE_ID + " = ?", new String[] {route.getId()+""});
		innerdatabase.delete(MTRouteManager.TABLE_TAG_TO_ROUTE, MTRouteManager.COLUMN_TAG_ROUTE_ID + " = ?", new String[] {route.getId()+""});
		ContentValues values = new ContentValues();
		values.put(MTRouteManager.COLUMN_ROUTE_ID, route.getId());
		values.put(MTRouteManager.COLUMN_ROUTE_TYPE, route.getRouteType().getId());
		// The program id is lower-cased and passed through ProgramModesManager.getMainProgramId,
		// and the load filters on this stored value.
		values.put(MTRouteManager.COLUMN_ROUTE_PROGRAM_ID, ProgramModesManager.getMainProgramId(route.getProgramId().toLowerCase()));
		values.put(MTRouteManager.COLUMN_ROUTE_DIFFICULT, route.getDifficultLevel().getId());
		values.put(MTRouteManager.COLUMN_ROUTE_TIME_UP, route.getTimeUp());
		values.put(MTRouteManager.COLUMN_ROUTE_TIME_DOWN, route.getTimeDown());
		values.put(MTRouteManager.COLUMN_ROUTE_TITLE, route.getTitle());
		values.put(MTRouteManager.COLUMN_LANGUAGE_ID, route.getLanguageId());
		values.put(MTRouteManager.COLUMN_ROUTE_COLOR, route.getColor());
		values.put(MTRouteManager.COLUMN_ROUTE_ZOOM, route.getRouteZoomTypeId());
		values.put(MTRouteManager.COLUMN_ROUTE_WIDTH, route.getWidth());
		values.put(MTRouteManager.COLUMN_ACTIVE_PROFILE, route.isActiveProfile());
		values.put(MTRouteManager.COLUMN_ROUTE_ICON_TYPE_ID,route.getIconTypeId());
		MTLog.d(AppUtils.getTag(this), "Add " + route);
		innerdatabase.insertOrThrow(MTRouteManager.TABLE_ROUTES, null, values);
		// Every way point is written, active or not; null entries are skipped.
		for (MTRouteWayPoint wp : route.getAllRouteWayPoints())
		{
		    if (wp!=null) {
			values = new ContentValues();
			values.put(MTRouteManager.COLUMN_WAY_POINT_ROUTE_ID, route.getId());
			values.put(MTRouteManager.COLUMN_WAY_POINT_TITLE, wp.getTitle());
			values.put(MTRouteManager.COLUMN_WAY_POINT_WP_NUMBER, wp.getWayPointOrderInAll());
			values.put(MTRouteManager.COLUMN_WAY_POINT_LAT, MapUtils.getLat(wp.getPosition()));
			values.put(MTRouteManager.COLUMN_WAY_POINT_LON, MapUtils.getLon(wp.getPosition()));
			values.put(MTRouteManager.COLUMN_WAY_POINT_ACTIVE, wp.getPointFlags());
			values.put(MTRouteManager.COLUMN_WAY_POINT_HEIGHT, wp.getHeight());
			MTLog.d(AppUtils.getTag(this), "Add " + wp);
			innerdatabase.insertOrThrow(MTRouteManager.TABLE_WAY_POINTS, null, values);
		    }
		}
		for (int modeId : route.getPlaceModes()) {
		    values = new ContentValues();
		    values.put(MTRouteManager.COLUMN_MODES_MODE_ID, modeId);
		    values.put(MTRouteManager.COLUMN_MODES_ROUTE_ID, route.getId());
		    innerdatabase.insertOrThrow(MTRouteManager.TABLE_MODES, null, values);
		}
		// Place links are written only for active way points, each with the way point's order
		// number; on load they are matched back to the way point with the same number.
		for (MTRouteWayPoint wp : route.getActiveMobiRouteWayPoints())
		{
		    for (int pid : wp.getPointList())
		    {
			values = new ContentValues();
			values.put(MTRouteManager.COLUMN_PLACE_LIST_PLACE_ID, pid);
			values.put(MTRouteManager.COLUMN_PLACE_LIST_ROUTE_ID, route.getId());
			values.put(MTRouteManager.COLUMN_PLACE_LIST_WP_NUMBER, wp.getWayPointOrderInAll());
			innerdatabase.insertOrThrow(MTRouteManager.TABLE_PLACE_LIST, null, values);
		    }
		}

		// Route-level places get -1 as their way point number, which the load uses to send them to
		// relatedAssigement.
		for (int pid : route.getRelatedPlacesIds())
		{
		    values = new ContentValues();
		    values.put(MTRouteManager.COLUMN_PLACE_LIST_PLACE_ID, pid);
		    values.put(MTRouteManager.COLUMN_PLACE_LIST_ROUTE_ID, route.getId());
		    values.put(MTRouteManager.COLUMN_PLACE_LIST_WP_NUMBER, -1);
		    innerdatabase.insertOrThrow(MTRouteManager.TABLE_PLACE_LIST, null, values);
		}


		for (int tagId : route.getTagsId())
		{
		    values = new ContentValues();
		    values.put(MTRouteManager.COLUMN_TAG_ID, tagId);
		    values.put(MTRouteManager.COLUMN_TAG_ROUTE_ID, route.getId());
		    values.put(MTRouteManager.COLUMN_TAG_ON_MAP,0);
		    innerdatabase.insertOrThrow(MTRouteManager.TABLE_TAG_TO_ROUTE, null, values);
		}



	    }

	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	} catch (Exception e)
	{
	    MTLog.e(AppUtils.getTag(this),"Route update failed", e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally
	{
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}

    }

    /**
     * Finds route_text rows with non-null text whose route id has no row in routes (the left join
     * yields a null route id) and deletes those whose text gives a number through
     * AppUtils.extractNumber. Rows whose text gives no number stay. All deletes run in one
     * transaction.
     */
    public synchronized ProgramModesManager.SQLCommandResult alignRoutesTexts() {
	DatabaseContainer container = getDatabaseAndLock();
	if (container==null) return ProgramModesManager.SQLCommandResult.ERROR;

	SQLiteDatabase innerdatabase = container.getDatabase();
	Cursor cursor = null;
	try {
	    innerdatabase.beginTransaction();
	    // Keyed by route id, so several orphan rows with the same id collapse to the last text
	    // read.
	    SparseArray<String> entries = new SparseArray<String>();

	    String sqlQuery = "select " + MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID + "," +MTRouteManager.COLUMN_ROUTE_TEXT_TEXT+" from "+MTRouteManager.TABLE_ROUTE_TEXT +
		    " left join "+TABLE_ROUTES+" on "+
		    MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID+" = "+MTRouteManager.COLUMN_ROUTE_ID+
		    " where "+MTRouteManager.COLUMN_ROUTE_ID+" is null"+
		    " and "+MTRouteManager.COLUMN_ROUTE_TEXT_TEXT+" is not null";

	    cursor = innerdatabase.rawQuery(sqlQuery,new String[]{});
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
		Integer placeId = cursor.getInt(0);
		String fileName = cursor.getString(1);
		entries.put(placeId,fileName);
		cursor.moveToNext();
	    }
	    // The deletes run only after the cursor has been read completely into entries.
	    for (int i=0;i<entries.size(); i++) {
		Integer placeId = entries.keyAt(i);
		String fileName = entries.valueAt(i);

		Integer sourceId = AppUtils.extractNumber(fileName);
		if (placeId!=null && sourceId!=null) {
		    innerdatabase.execSQL("delete from "+MTRouteManager.TABLE_ROUTE_TEXT + " where "+MTRouteManager.COLUMN_ROUTE_TEXT_ROUTE_ID + " = "+placeId);
		}
	    }
	    innerdatabase.setTransactionSuccessful();
	    return ProgramModesManager.SQLCommandResult.SUCCESS;
	}
	catch (Exception e)
	{
	    MTLog.e(AppUtils.getTag(this),"Routes text update failed",e);
	    return ProgramModesManager.SQLCommandResult.ERROR;
	}
	finally {
	    if (cursor!= null) cursor.close();
	    if (innerdatabase.inTransaction()) innerdatabase.endTransaction();
	    releaseDatabaseLock();
	}


    }

}
