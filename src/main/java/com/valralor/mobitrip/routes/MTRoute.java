/*
 * MTRoute models one route: decodeLine builds it from a semicolon-separated record, and
 * setWayPoints then derives the ordered way point list, the active subset, cumulative distances,
 * the bounding box and the drawable polyline. Tracking state names the way point the user is at
 * and the direction of travel, and a per-point status list is fed positions through updateStatus.
 * Text, audio and picture files are found under program-mode directories built from the id and
 * language. Static helpers use a shared zoom rules table to decide visibility, icon type and line
 * width. setWayPoints must run before the navigation and tracking methods, and updateFullPlaces
 * needs the placesIds that setWayPoints collects.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.info.AudioSourceProvider;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class MTRoute implements AudioSourceProvider {
	
	private static final double WAY_POINT_SENSITIVE = 2f;

	public static final int WAY_POINT_DISTANCE_SHORT = 10;
	public static final int WAY_POINT_DISTANCE_LONG = 50;
	/**
	 * Used by getNearestWayPointByClosingSpeed: a way point whose tracking status reports a speed
	 * at or below this value is ignored.
	 */
	public static final float MIN_TRACKING_SPEED_TO_NOTE = 0.3f;
	
	public static int TIME_TO_CHANGE_DIRECTION = 15 * 1000;
	
	/**
	 * Orders way points by ascending wayPointOrderInAll; setWayPoints relies on this so that list
	 * index equals that order.
	 */
	private static RouteComparator comparator = new RouteComparator();
	
	/**
	 * Keyed by route zoom type id 1 to 5; each rule holds a full zoom level and a hide zoom level,
	 * and both rise by one per id, so a higher id needs a closer zoom before the route is shown.
	 */
	private static Map<Integer, MobiRouteZoomRules> zoomRulesMap = new HashMap<Integer, MobiRouteZoomRules>();
	/**
	 * Lower bound for the rule id used for the active route, which takes the rule one step below
	 * its own zoom type id.
	 */
	private static int MAX_ROUTE_RULE_ID = 1;
	/**
	 * Rule used for a non-active route whose zoom type id has no entry in zoomRulesMap.
	 */
	private static int DEFAULT_ROUTE_RULE_ID = 3;
	
	static {
		zoomRulesMap.put(5, new MobiRouteZoomRules(15, 13));
		zoomRulesMap.put(4, new MobiRouteZoomRules(14, 12));
		zoomRulesMap.put(3, new MobiRouteZoomRules(13, 11));		
		zoomRulesMap.put(2, new MobiRouteZoomRules(12, 10));
		zoomRulesMap.put(1, new MobiRouteZoomRules(11, 9));
	}
	
	/**
	 * The numeric id matches the difficulty number stored in field 7 of a decoded line;
	 * drawableResId holds the same number as id.
	 */
	public static enum DifficultLevel {
		
		VERY_SIMPLE(1, R.string.route_difficult_very_simple, 1),
		SIMPLE(2, R.string.route_difficult_simple, 2),
		AVERAGE(3, R.string.route_difficult_average, 3),
		DIFFICULT(4, R.string.route_difficult_difficult, 4),
		VERY_DIFFICULT(5, R.string.route_difficult_very_difficult, 5);
		
		private int id;
		private int labelResId;
		private int drawableResId;
		
		private DifficultLevel(int id, int labelResId, int drawableResId) {
			this.id = id;
			this.labelResId = labelResId;
			this.drawableResId = drawableResId;
		}
		
		public int getId() {
			return id;
		}
		
		public int getLabelResId() {
			return labelResId;
		}
			
		public int getDrawableResId() {
			return drawableResId;
		}
		
		/**
		 * Linear scan over the five levels; any id outside 1 to 5 returns null, and that null
		 * becomes the route's difficulty.
		 */
		public static DifficultLevel getById(int id) {
			for (DifficultLevel level : DifficultLevel.values()) {
				if (level.getId() == id) {
					return level;
				}
			}
			return null;
		}
	}
	
	@Element
	private int id;
	
	private String title;
	
	private int timeUp;
	private int timeDown;
	
	private DifficultLevel difficultLevel;
		
	@Element
	private int languageId;
		
	private MTRouteType routeType;
	private int iconTypeId;
	
	@Element
	private String programId;
	
	/**
	 * Direction of travel along allRouteWayPoints; setTrackedWayPoint recomputes it whenever the
	 * tracked number changes.
	 */
	@Element
	private boolean ascendingTrackingOrder = true;
	
	/**
	 * Index into allRouteWayPoints (1-based because slot 0 is null), or -1 when no way point is
	 * tracked.
	 */
	@Attribute(required = false)
	private int trackedWayPointNumber = -1;
	
	@Attribute(required = false)
	private int previousTrackedWayPointNumber = -1;
	
	@Attribute(required = false)
	private boolean fixedTracking = false;
	
	private Set<Integer> placeModes = new HashSet<Integer>();
	
	/**
	 * Only way points marked as active, in route order.
	 * 
	 */
	private List<MTRouteWayPoint> activeMobiRouteWayPoints;
	
	private List<MTRouteWayPoint> allRouteWayPoints;
	
	/**
	 * Positions of active way points, filled by setWayPoints so isActivePoint is a set lookup that
	 * relies on WgsPoint equality.
	 */
	private Set<WgsPoint> acivePoints = new HashSet<WgsPoint>();
	
	private List<Integer> relatedPlacesIds = new ArrayList<Integer>();
	
	/**
	 * Positions of all way points, active or not, in route order; empty until setWayPoints runs.
	 */
	private WgsPoint[] lineWayPoints = new WgsPoint[0];
	
	/**
	 * List of places that belong to the route's active way points
	 * 
	 */
	private List<Integer> placesIds = new ArrayList<Integer>();

	/**
	 * Place objects loaded for placesIds; updateFullPlaces appends to it and only clearFullPlaces
	 * empties it.
	 */
	private List<MTPlace> fullPlaces = new ArrayList<MTPlace>();
	
	/**
	 * All-zero box until setWayPoints computes the real extent.
	 */
	private WgsBoundingBox boundingBox = new WgsBoundingBox(0d, 0d, 0d, 0d);
	
	private List<MTRouteWayPointTrackingStatus> trackingWayPointStatusList = new ArrayList<MTRouteWayPointTrackingStatus>();
	
	private int color = Color.BLUE;
	private int width = 2;
	/**
	 * Total route length in whole meters, summed segment by segment in setWayPoints.
	 */
	private int distance = 0;
	
	/**
	 * Key into zoomRulesMap for the static zoom helpers.
	 */
	private int routeZoomTypeId = 0;
	
	private boolean activeProfile = false;
	
	/**
	 * An inner, not static, class because it reads this route's activeMobiRouteWayPoints.
	 */
	private FullPlacesComparator fullPlacesComparator = new FullPlacesComparator();
	private SimpleProgramMode simpleProgramMode;
	
	private String audioFileName = "";
	
	private String text = null;
	
	private List<Integer> tagsId = new ArrayList<Integer>();
	
	/**
	 * Leaves the way point lists and routeType null, so isLoaded reports false for an instance
	 * made this way.
	 */
	private MTRoute() {}
	
	/**
	 * programId and languageId must be assigned before the audio path is built, because
	 * getSimpleProgramMode creates its cached mode from those two fields on first call.
	 */
	public MTRoute(int id, String programId, int languageId, String label, int timeUp, int timeDown, DifficultLevel difficultLevel,
			MTRouteType routeType, int typeId, int color, int width, int routeZoomTypeId, boolean activeProfile) {
		this.id = id;
		this.title = label;
		this.timeUp = timeUp;
		this.timeDown = timeDown;
		this.routeZoomTypeId = routeZoomTypeId;
		this.color = color;
		this.width = width;
		this.difficultLevel = difficultLevel;
		this.languageId = languageId;
		this.routeType = routeType;
		this.iconTypeId = typeId;
		this.programId = programId;
		this.activeProfile = activeProfile;
		
		this.activeMobiRouteWayPoints = new ArrayList<MTRouteWayPoint>();
		this.allRouteWayPoints = new ArrayList<MTRouteWayPoint>();
		placesIds = new ArrayList<Integer>();
		relatedPlacesIds = new ArrayList<Integer>();
		
		audioFileName = AppUtils.getProgramPath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE, getSimpleProgramMode());
		
		// For id 12 the result is the route audio directory followed by "/12_", the language's
		// string id and ".dgzr".
		audioFileName = audioFileName + "/" + id + "_" + Language.getByDbId(getSimpleProgramMode().getLanguageId()).getStringId() + "." + "dgzr";
	}
	
	/**
	 * Returns null when nothing is tracked; otherwise the stored number is used directly as an
	 * index into allRouteWayPoints.
	 */
	public MTRouteWayPoint getTrackedWayPoint() {
		return (trackedWayPointNumber == -1) ? null : allRouteWayPoints.get(trackedWayPointNumber);
	}
	
	public MTRouteWayPoint getPreviousTrackedWayPoint() {
		return (previousTrackedWayPointNumber == -1) ? null : allRouteWayPoints.get(previousTrackedWayPointNumber);
	}
	
	public boolean isActiveProfile() {
		return activeProfile;
	}
	
	/**
	 * The public constructor stores routeType from its argument, so a route counts as loaded when
	 * that argument was not null.
	 */
	public boolean isLoaded() {
		return routeType != null;
	}
	
	/**
	 * Created once and cached; later changes to programId or languageId through the setters do not
	 * reach the cached mode.
	 */
	public SimpleProgramMode getSimpleProgramMode() {
		if (simpleProgramMode == null) {
			simpleProgramMode = new SimpleProgramMode(programId, ProgramModeType.ROUTE.getId(), languageId);
		}
		return simpleProgramMode;
	}
	
	/**
	 * Copies into the existing list, so a list obtained earlier from getRelatedPlacesIds sees the
	 * new content.
	 */
	public void setRelatedPlacesIds(List<Integer> related) {
		relatedPlacesIds.clear();
		relatedPlacesIds.addAll(related);
	}
	
	public List<Integer> getRelatedPlacesIds() {
		return relatedPlacesIds;
	}
	
	/**
	 * Needs at least two way points and rebuilds every derived structure; the argument list itself
	 * is reordered by the sort.
	 */
	public void setWayPoints(List<MTRouteWayPoint> mobiRouteWayPoints) {
		if (mobiRouteWayPoints == null || mobiRouteWayPoints.size() < 2) {
			throw new IllegalArgumentException("You cannot setup empty waypoints list");
		}
		activeMobiRouteWayPoints.clear();
		placesIds.clear();
		acivePoints.clear();
		distance = 0;
		
		// Collections.sort is stable, so way points with equal wayPointOrderInAll keep their input
		// order.
		Collections.sort(mobiRouteWayPoints, comparator);

		// Slot 0 of allRouteWayPoints is a null placeholder, so a point's index here is its
		// wayPointOrderInAll (1-based) once the list is sorted by that order. The list is cleared
		// first, so calling setWayPoints again replaces the previous way points.
		allRouteWayPoints.clear();
		allRouteWayPoints.add(null);
		for (MTRouteWayPoint wayPoint : mobiRouteWayPoints) {
			allRouteWayPoints.add(wayPoint);
		}
		
		// Distances accumulate in sorted order: with gaps of 100.7 m and 250.4 m the points get
		// distanceOnRoute 0, 100 and 350, because each segment is truncated to an int before
		// adding.
		WgsPoint prev = null;		
		List<WgsPoint> linePoints = new ArrayList<WgsPoint>();
		int mainPos = 1;
		
		Double minLat = null;
		Double minLon = null;
		Double maxLat = null;
		Double maxLon = null;
		
		for (int i=0; i<mobiRouteWayPoints.size(); i++) {
			MTRouteWayPoint routeWayPoint = mobiRouteWayPoints.get(i);
			
			if (prev != null) {
				distance += (int) WgsPoint.distanceInMeters(prev, 
						routeWayPoint.getPosition());
			}
			routeWayPoint.setDistanceOnRoute(distance);
			prev = routeWayPoint.getPosition();
			linePoints.add(routeWayPoint.getPosition());
			
			if (routeWayPoint.isActiveWayPoint()) {
				activeMobiRouteWayPoints.add(routeWayPoint);
				placesIds.addAll(routeWayPoint.getPointList());
				acivePoints.add(routeWayPoint.getPosition());
				
				// Active way points are numbered 1, 2, 3 in route order, skipping inactive ones;
				// FullPlacesComparator sorts by this number.
				routeWayPoint.setWayPointOrderInActive(mainPos);
				mainPos++;
			}
			
			if (maxLat == null || maxLat < routeWayPoint.getPosition().getLat()) {
				maxLat = routeWayPoint.getPosition().getLat();
			}
			if (maxLon == null || maxLon < routeWayPoint.getPosition().getLon()) {
				maxLon = routeWayPoint.getPosition().getLon();
			}
			if (minLat == null || minLat > routeWayPoint.getPosition().getLat()) {
				minLat = routeWayPoint.getPosition().getLat();
			}
			if (minLon == null || minLon > routeWayPoint.getPosition().getLon()) {
				minLon = routeWayPoint.getPosition().getLon();
			}
		}
		// WgsBoundingBox takes longitude before latitude for each corner.
		boundingBox = new WgsBoundingBox(minLon, minLat, maxLon, maxLat);
		
		lineWayPoints = linePoints.toArray(new WgsPoint[0]);
		
		// trackingWayPointStatusList mirrors allRouteWayPoints: index 0 holds null and index n
		// holds the status for way point n. Like allRouteWayPoints, it is cleared and rebuilt
		// here.
		trackingWayPointStatusList.clear();
		trackingWayPointStatusList.add(null);
		for (MTRouteWayPoint wayPoint : allRouteWayPoints) {
			if (wayPoint != null) {
				trackingWayPointStatusList.add(new MTRouteWayPointTrackingStatus(wayPoint));
			}
		}
		
		// A new way point list invalidates the old tracked indices, so they go back to -1.
		resetAllTrackingData();
	}
	
	/**
	 * Unlike resetAllTrackingData, this keeps the tracked way point numbers and fixedTracking and
	 * only passes false instead of true to each status reset.
	 */
	public void acceptAllTrackingStatus() {
		long now = System.currentTimeMillis();
		for (MTRouteWayPointTrackingStatus trackingStatus : trackingWayPointStatusList) {
			if (trackingStatus != null) {
				trackingStatus.reset(now, false);
			}
		}
	}
	
	public void resetAllTrackingData() {
		fixedTracking = false;
		trackedWayPointNumber = -1;
		previousTrackedWayPointNumber = -1;
		long now = System.currentTimeMillis();
		for (MTRouteWayPointTrackingStatus trackingStatus : trackingWayPointStatusList) {
			if (trackingStatus != null) {
				trackingStatus.reset(now, true);
			}
		}
	}
	
	public int getTrackedWayPointNumber() {
		return trackedWayPointNumber;
	}
	
	public int getPreviousTrackedWayPointNumber() {
		return previousTrackedWayPointNumber;
	}
	
	/**
	 * Clamps the number into 1 to size-1: with five way points (list size 6), 0 becomes 1 and 9
	 * becomes 5.
	 */
	public void setTrackedWayPoint(int wayPointNumber, boolean fixedTracking) {
		if (allRouteWayPoints.size() == 0) {
			return;
		}
		
		// The old value is kept before clamping so the direction can be derived from the move.
		previousTrackedWayPointNumber = trackedWayPointNumber;
		
		if (wayPointNumber < 1) {
			trackedWayPointNumber = 1;
		} else if (wayPointNumber > (allRouteWayPoints.size() - 1)) {
			trackedWayPointNumber = allRouteWayPoints.size() - 1;
		} else {
			trackedWayPointNumber = wayPointNumber;
		}
		
		// if value changed
		if (this.fixedTracking != fixedTracking) {
			this.fixedTracking = fixedTracking;
		}
		
		// From 4 to 2 the order becomes descending; the first call after a reset compares with -1
		// and so always makes it ascending, and an unchanged number leaves the direction as it
		// was.
		if (previousTrackedWayPointNumber != trackedWayPointNumber) {
			ascendingTrackingOrder = previousTrackedWayPointNumber < trackedWayPointNumber;
		}
	}
	
	public boolean isFixedTracking() {
		return this.fixedTracking;
	}
	
	/**
	 * A null position is ignored; otherwise every status gets the same timestamp so their speeds
	 * are comparable.
	 */
	public void updateStatus(WgsPoint newPosition) {
		if (newPosition != null) {
			long now = System.currentTimeMillis();
			for (MTRouteWayPointTrackingStatus trackingStatus : trackingWayPointStatusList) {
				if (trackingStatus != null) {
					trackingStatus.update(now, newPosition);
				}
			}
		}
	}
	
	/**
	 * Estimates the time to reach each way point as distance divided by its tracked speed and
	 * returns the smallest; a point 200 m away at speed 2 (time 100) beats one 90 m away at speed
	 * 0.5 (time 180). Returns null when no status exceeds MIN_TRACKING_SPEED_TO_NOTE.
	 */
	public MTRouteWayPoint getNearestWayPointByClosingSpeed(WgsPoint currentPoint) {
		MTRouteWayPoint ret = null;
		double minTime = Float.MAX_VALUE;
		MTRouteWayPointTrackingStatus trackingStatus = null;
		for (MTRouteWayPoint point : allRouteWayPoints) {
			if (point != null) {
				trackingStatus = getTrackingStatus(point);
				
				if (trackingStatus != null && trackingStatus.getSpeed() > MIN_TRACKING_SPEED_TO_NOTE) {
					double distance = Math.abs(MapUtils.getDisntace(currentPoint, point.getPosition()));
					
					double time = distance / trackingStatus.getSpeed();
					
					if (time < minTime) {
						ret = point;
						minTime = time;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Steps forward or backward by one way point depending on the current direction, stopping at
	 * the ends.
	 */
	public MTRouteWayPoint getNextWayPointByCurrentTrackingOrder(MTRouteWayPoint currentTrackedWayPoint) {
		return isTrackingOrderAscending() ? getNextWayPoint(currentTrackedWayPoint) : getPrevWayPoint(currentTrackedWayPoint);
	}
	
	/**
	 * wayPointOrderInAll is also the index into trackingWayPointStatusList after setWayPoints.
	 */
	public MTRouteWayPointTrackingStatus getTrackingStatus(MTRouteWayPoint mtRouteWayPoint) {
		return getTrackingStatus(mtRouteWayPoint.getWayPointOrderInAll());
	}
	
	/**
	 * Returns null for 0 (the placeholder slot), negatives and numbers past the end.
	 */
	public MTRouteWayPointTrackingStatus getTrackingStatus(int wayPointNumber) {
		return (wayPointNumber <= 0 || wayPointNumber >= trackingWayPointStatusList.size()) ? null : trackingWayPointStatusList.get(wayPointNumber);
	}
	
	public WgsBoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	/**
	 * Returns the first active way point whose place list contains the given place id, or null if
	 * none does.
	 */
	public MTRouteWayPoint getWayPointId(int fullPlaceId) {
		MTRouteWayPoint route;
		for (int i=0; i<activeMobiRouteWayPoints.size(); i++) {
			route = activeMobiRouteWayPoints.get(i);
			if (route.getPointList().contains(fullPlaceId)) {
				return route;
			}
		}
		return null;
	}
	
	public MTRouteWayPoint getWayPointById(int wayPointNumber) {
		return (wayPointNumber < 1) || (wayPointNumber > allRouteWayPoints.size() - 1) ? null : allRouteWayPoints.get(wayPointNumber);
	}
	
	/**
	 * Searches active way points only, matching positions by WgsPoint equality.
	 */
	public MTRouteWayPoint getWayPointByPosition(WgsPoint wgsPoint) {
		if (wgsPoint != null) {
			for (MTRouteWayPoint point : activeMobiRouteWayPoints) {
				if (point.getPosition().equals(wgsPoint)) {
					return point;
				}
			}
		}
		return null;
	}
	
	/**
	 * Works on all way points, not just active ones; for the first way point it returns that same
	 * way point.
	 */
	public MTRouteWayPoint getPrevWayPoint(MTRouteWayPoint currentWayPoint) {
		return currentWayPoint.getWayPointOrderInAll() > 1 ? allRouteWayPoints.get(currentWayPoint.getWayPointOrderInAll() - 1) : allRouteWayPoints.get(1);
	}
	
	public MTRouteWayPoint getNearestWayPoint(WgsPoint fromPoint) {
		return getNearestWayPoint(fromPoint, -1);
	}
	
	/**
	 * Points at or beyond maxDistance are skipped, and -1 means no limit; with a limit of 50 and
	 * distances 60, 30 and 45 the 30 m point wins. A null fromPoint returns the first way point,
	 * and null is returned when no point is inside the limit.
	 */
	public MTRouteWayPoint getNearestWayPoint(WgsPoint fromPoint, int maxDistance) {
		int ret = -1;
		if (fromPoint != null) {
			double distance;
			MTRouteWayPoint point;
			double currentMinimalDistance = -1;
			for (int i=1; i<allRouteWayPoints.size(); i++) {
				point = allRouteWayPoints.get(i);
				if (point != null) {
					distance = WgsPoint.distanceInMeters(point.getPosition(), fromPoint);
					if ((maxDistance != -1 && distance >= maxDistance)) {
						continue;
					}
					if (distance < currentMinimalDistance || currentMinimalDistance == -1) {
						ret = i;
						currentMinimalDistance = distance;
					}
				}
			}
		} else {
			return allRouteWayPoints.get(1);
		}
		
		return ret != -1 ? allRouteWayPoints.get(ret) : null;
	}
	
	/**
	 * Clamps at the last way point, which is returned for itself.
	 */
	public MTRouteWayPoint getNextWayPoint(MTRouteWayPoint currentWayPoint) {
		return currentWayPoint.getWayPointOrderInAll() < allRouteWayPoints.size() - 1 ? allRouteWayPoints.get(currentWayPoint.getWayPointOrderInAll() + 1) : allRouteWayPoints.get(allRouteWayPoints.size() - 1);
	}
	
	/**
	 * These two use lineWayPoints, which includes inactive way points, while getFirstWayPoint and
	 * getLastWayPoint look at active ones only.
	 */
	public WgsPoint getFirstPoint() {
		return lineWayPoints.length == 0 ? null : lineWayPoints[0];
	}
	
	public WgsPoint getLastPoint() {
		return lineWayPoints.length == 0 ? null : lineWayPoints[lineWayPoints.length - 1];
	}
	
	public MTRouteWayPoint getFirstWayPoint() {
		return  activeMobiRouteWayPoints.size() == 0 ? null : activeMobiRouteWayPoints.get(0);
	}
	
	public MTRouteWayPoint getLastWayPoint() {
		return activeMobiRouteWayPoints.size() == 0 ? null : activeMobiRouteWayPoints.get(activeMobiRouteWayPoints.size() - 1);
	}
	
	public boolean isTrackingOrderAscending() {
		return ascendingTrackingOrder;
	}
	
	/**
	 * Expects a tracked way point. Moves it one step in the new direction and lets
	 * setTrackedWayPoint derive the flag from that move; at the end of the route the step is
	 * clamped to the same index, so the flag stays unchanged.
	 */
	public void changeTrackingOrder(boolean ascendingOrder) {
		if (ascendingTrackingOrder != ascendingOrder) {
			// A size below 2 means only the null placeholder is present.
			if (allRouteWayPoints.size() < 2) {
				return;
			}
			
			if (ascendingOrder) {
				setTrackedWayPoint(getNextWayPoint(getTrackedWayPoint()).getWayPointOrderInAll(), false);
			} else {
				setTrackedWayPoint(getPrevWayPoint(getTrackedWayPoint()).getWayPointOrderInAll(), false);
			}
		}
	}
	
	public boolean isActivePoint(WgsPoint point) {
		return acivePoints.contains(point);
	}
	
	public List<MTRouteWayPoint> getActiveMobiRouteWayPoints() {
		return activeMobiRouteWayPoints;
	}
	
	public List<MTRouteWayPoint> getAllRouteWayPoints() {
		return allRouteWayPoints;
	}
	
	/**
	 * A null argument simply leaves the set empty.
	 */
	public void setPlaceModes(Collection<Integer> placeModes) {
		this.placeModes.clear();
		if (placeModes!=null) {
			this.placeModes.addAll(placeModes);
		}
	}
	
	public Set<Integer> getPlaceModes() {
		return placeModes;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void clearFullPlaces() {
		fullPlaces.clear();
	}
	
	/**
	 * Needs placesIds from setWayPoints. Results are appended and then sorted by the order of the
	 * active way point holding each place, so a second call without clearFullPlaces keeps both
	 * sets.
	 */
	public void updateFullPlaces(PlaceDAO manager, PlacesPreferences placesPreferences) {
		if (manager != null) {
			fullPlaces.addAll(manager.getFullPlaces(placesIds, placesPreferences));
			Collections.sort(fullPlaces, fullPlacesComparator);
		}
	}
	
	/**
	 * Returns list of places added to this route
	 */
	public List<MTPlace> getFullPlaces() {
		return fullPlaces;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getTimeUp() {
		return timeUp;
	}
	
	public int getTimeDown() {
		return timeDown;
	}
	
	public DifficultLevel getDifficultLevel() {
		return difficultLevel;
	}
		
	public MTRouteType getRouteType() {
		return routeType;
	}
	
	public int getIconTypeId() {
		return iconTypeId;
	}
	
	public WgsPoint[] getPathWayPointsTable() {
		return lineWayPoints;
	}
	
	/**
	 * Splits the route into polylines at break points; a break point ends its segment and is not
	 * repeated in the next one. With points 1 to 5 and a break at 3 the result is [1,2,3] and
	 * [4,5]. The last segment is always added, and it is empty when the final point is a break
	 * point.
	 */
	public List<WgsPoint[]> getLinesToDraw() {
		List<WgsPoint[]> ret = new ArrayList<WgsPoint[]>();
		List<WgsPoint> current = new ArrayList<WgsPoint>();

		for (MTRouteWayPoint wayPoint : allRouteWayPoints) {
			if (wayPoint != null && wayPoint.getPosition() != null) {
				current.add(wayPoint.getPosition());
				
				if (wayPoint.isBreakPoint) {
					WgsPoint[] tab = current.toArray(new WgsPoint[0]);
					ret.add(tab);
					current.clear();
				}
			}
		}
		
		WgsPoint[] tab = current.toArray(new WgsPoint[0]);
		ret.add(tab);
		
		return ret;
	}
	
	public void setTagsId(List<Integer> tagsId) {
		this.tagsId.clear();
		this.tagsId.addAll(tagsId);
	}
	
	public List<Integer> getTagsId() {
		return tagsId;
	}
	
	public List<Integer> getPlacesIds() {
		return placesIds;
	}
	
	public String getProgramId() {
		return programId;
	}
	
	public int getLanguageId() {
		return languageId;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getDistance() {
		return distance;
	}
	
	/**
	 * Builds one display line from route type, distance, time and difficulty; a single time is
	 * shown when the outbound and return times are equal, otherwise both are listed.
	 */
	public String getCharacteristics(Context context) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(context.getString(R.string.route_type));
		sb.append(" " + getRouteType().getTitle() + " , ");
		
		sb.append(context.getString(R.string.route_distance) + " " + AppUtils.getDistanceString(distance) + "\n");
		
		if (timeDown == timeUp) {
			sb.append(context.getString(R.string.route_time) + " " + AppUtils.getDistanceTime(timeUp) + " , ");
		} else {
			sb.append(context.getString(R.string.route_time_there) + " " + AppUtils.getDistanceTime(timeUp) + " " + context.getString(R.string.route_time_back) + " " + AppUtils.getDistanceTime(timeDown) + " , ");
		}
		
		sb.append(context.getString(R.string.route_difficult) + " " + context.getString(difficultLevel.getLabelResId()));
		
		return sb.toString();
	}
	
	/**
	 * Path is the route text directory plus id, "_", the language string id and ".tgzr".
	 */
	private File getTextFile() {
		String dir = AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE, getSimpleProgramMode());
		File pf = new File(dir, id + "_" + Language.getByDbId(getSimpleProgramMode().getLanguageId()).getStringId()
				+ "." + "tgzr");
		return pf;
	}
	
	/**
	 * Checks only whether the file exists; getText returns whatever setText stored, independently
	 * of this file.
	 */
	public boolean hasText() {
		File pf = getTextFile();
		return pf.exists();
	}
	
	public String getText() {
		return text;
	}
	
	public String getRouteDescriptionFromFile() {
		File pf = getTextFile();
		return pf.exists() ? AppUtils.getTextFromFile(pf) : null;
	}
	
	public boolean hasAudio() {
		File pf = new File(getAudioFileName());
		return pf.exists();
	}
	
	@Override
	public File getAudioFile() {
		return new File(audioFileName);
	}
	
	public String getAudioFileName() {
		return audioFileName;
	}
	
	/**
	 * Pictures are numbered by position, and the file name comes from PictureDetail for the route
	 * picture type.
	 */
	private static File getPictureFile(int id, int pos, SimpleProgramMode simpleProgramMode) {
		String dir = AppUtils.getProgramPath(DirUtils.APPLICATION_IMAGES_DIR_ROUTE, simpleProgramMode);
		String fileName = PictureDetail.getPictureFileName(id, pos, PictureDetail.PictureType.ROUTE);

		return new File(dir, fileName);
	}
	
	/**
	 * Checks only the route's picture slot 0, then falls back to any place picture file that
	 * exists and is non-empty.
	 */
	public boolean hasPicture() {
		File pf = getPictureFile(id, 0, getSimpleProgramMode());
		if (!pf.exists()) {
			for (MTPlace place : fullPlaces) {
				File placePictue = MTPlace.getPictureFile(place.getId(), place.getSourceProgramMode()); 
				if (placePictue.exists() && placePictue.length() > 0) {
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tries route picture slots 0 to 9 and then each place in fullPlaces order; the first
	 * non-empty file wins, and null is returned when none is found.
	 */
	public Drawable getMainPicture() {
		File file;
		for (int i=0; i<10; i++) {
			file = getPictureFile(id, i, getSimpleProgramMode());
			if (file.exists() && file.length() > 0) {
				return UiUtils.getDrawableFromFile(file, false);
			}
		}
		
		for (MTPlace place : fullPlaces) {
			File placePictue = MTPlace.getPictureFile(place.getId(), place.getSourceProgramMode()); 
			if (placePictue.exists() && placePictue.length() > 0) {
				return UiUtils.getDrawableFromFile(placePictue, false);
			}
		}
		
		return null;
	}
	
	/**
	 * Route pictures reuse a stored detail matched by id and slot when there is one, otherwise a
	 * new detail with a null title; place pictures get their label and way point text as the
	 * title.
	 */
	public List<PictureDetail> getPicturesTitles(Context context, List<PictureDetail> storedPictureDetails) {
		
		int i = 0;
		List<PictureDetail> ret = new ArrayList<PictureDetail>();
		File file;
		Drawable dr;
		PictureDetail detail;
		for (i=0; i<10; i++) {
			file = getPictureFile(id, i, getSimpleProgramMode());
			if (file.exists() && file.length() > 0) {
				dr = UiUtils.getDrawableFromFile(file, false);
				
				detail = PictureDetail.findDetail(id, i, storedPictureDetails);
				if (detail != null) {
					detail.setPicture(dr);
				} else {
					detail = new PictureDetail(id, i, null, PictureDetail.PictureType.ROUTE);
					detail.setPicture(dr);
				}
				ret.add(detail);
			}
		}
		// place pictures are numbered after the route's own picture slots
		for (MTRouteWayPoint wayPoint : getActiveMobiRouteWayPoints()) {
			for (int pointId : wayPoint.getPointList()) {
				for (MTPlace fullPlace : fullPlaces) {
					if (fullPlace.getId() == pointId) {
						if (fullPlace.hasPicture()) {
							// i is always 10 after the first loop, whatever number of route
							// pictures exist, so the first place picture gets position 10; a place
							// listed under two way points is added twice.
							PictureDetail placeDetail = new PictureDetail(pointId, i++, 
									fullPlace.getLabel() + "\n" + wayPoint.getWayPointCharacteristic(context), PictureDetail.PictureType.ROUTE);
							placeDetail.setPicture(fullPlace.getMainPicture());
							ret.add(placeDetail);
						}
					}
				}
				
			}
		}
		return ret;
	}
	
	public int getRouteZoomTypeId() {
		return routeZoomTypeId;
	}
	
	/**
	 * Equality and hashCode both use the id only, so two routes with the same id count as one in
	 * sets and maps.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MTRoute) {
			MTRoute route = (MTRoute) o;
			if (route.id == id) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setProgramId(String programId) {
		this.programId = programId;
	}
	
	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}
	
	/**
	 * Field layout: 1 id, 2 program id, 3 language id, 4 title, 5 route type id, 6 pipe-separated
	 * place modes, 7 difficulty, 8 time, 9 color, 10 zoom type, 11 width, 12 active profile flag
	 * (1 means true), 13 related place ids, 14 optional tags, 15 optional icon type. Field 0 is
	 * not read, and any non-numeric number field throws NumberFormatException.
	 */
	public static MTRoute decodeLine(String line, Map<Integer, MTRouteType> routeTypes, Context context) {
		String[] fields = line.split(";");
		MTRouteType routeType = routeTypes.get(Integer.valueOf(fields[5]));
		// An unknown route type id falls back to the default type.
		if (routeType == null) {
			routeType = MTRouteType.getDefaultRouteType();
		}
		String[] timeUpDown = fields[8].split("\\|");
		
		int timeUp;
		int timeDown;
		// A time of "60" gives 60 both ways, while "60|45" gives 60 up and 45 down.
		if (timeUpDown.length == 1) {
			timeUp = Integer.valueOf(fields[8]);
			timeDown = Integer.valueOf(fields[8]);
		} else {
			timeUp = Integer.valueOf(timeUpDown[0]);
			timeDown = Integer.valueOf(timeUpDown[1]);
		}
		
		// String.split drops trailing empty fields, so the optional fields may be absent; the icon
		// type then stays -1.
		int typeId = -1;
		if (fields.length > 15) {
			typeId = Integer.valueOf(fields[15]);
		}
		
		MTRoute route = new MTRoute(Integer.valueOf(fields[1])/*id*/, fields[2] /*programId*/,
				Integer.valueOf(fields[3]) /*languageId*/, 
				fields[4] /*title*/, timeUp /*timeUp*/, timeDown /*timeDown*/,
				DifficultLevel.getById(Integer.valueOf(fields[7])) /*difficultLevel*/, routeType /*routeType*/,
				typeId /*iconTypeId*/, Integer.valueOf(fields[9]) /*color*/, Integer.valueOf(fields[11]) /*width*/,
				Integer.valueOf(fields[10]) /*routeZoomId*/, Integer.valueOf(fields[12]) == 1 /*activeProfile*/);
		
		String[] modeIds = fields[6].split("\\|");
		List<Integer> placeModes = new ArrayList<Integer>();
		for (String modeId : modeIds) {
			// An empty field splits into one empty string, which this check skips, leaving the set
			// empty.
			if (modeId.length() > 0) {
				placeModes.add(Integer.valueOf(modeId));
			}
		}
		route.setPlaceModes(placeModes);
		
		String[] relatedIds = fields[13].split("\\|");
		List<Integer> relatedPlaces = new ArrayList<Integer>();
		for (String modeId : relatedIds) {
			if (modeId.trim().length() > 0) {
				relatedPlaces.add(Integer.valueOf(modeId.trim()));
			}
		}
		route.setRelatedPlacesIds(relatedPlaces);
		
		// Without field 14 the tag list stays empty.
		if (fields.length > 14) {
			String[] tagIdTable = fields[14].split("\\|");
			List<Integer> tagIdsList = new ArrayList<Integer>();
			for (String id : tagIdTable) {
				if (id.trim().length() > 0) {
					tagIdsList.add(Integer.valueOf(id.trim()));
				}
			}
			route.setTagsId(tagIdsList);
		}
		
		return route;
	}

	@Override
	public String toString() {
		String idText = " id:" + getId();
		String programText = " pr:" + getProgramId();
		String languageText = " ln:" + getLanguageId();
		String titleText = " title:" + getTitle();
		
		return "Route -" + idText + programText + languageText + titleText; 
	}
	
	/**
	 * Expects a zoom type id from 1 to 5; other ids have no rule in the map.
	 */
	public static int getRouteIconZoom(int routeZoomTypeId) {
		return zoomRulesMap.get(routeZoomTypeId).getFullZoomLevel();
	}
	
	/**
	 * Checks every way point, inactive ones too, against the current screen area.
	 */
	public static boolean isAnyWaypoinOnMap(MTRoute mobiRoute, MobiTripContext mobiTripContext) {
		for (MTRouteWayPoint point : mobiRoute.getAllRouteWayPoints()) {
			 if (point != null) {
				 if (MapUtils.isInside(mobiTripContext.getScreenCoordination(), point.getPosition())) {
					 return true;
				 }
			 }
		}
		
		return false;
	}
	
	/**
	 * The active route uses the rule one below its own zoom type id, at least rule 1: with id 3 it
	 * uses rule 2 (hide level 10) and shows from zoom 11, while a non-active route with id 3 needs
	 * zoom 12.
	 */
	public static boolean isVisible(int zoomLevel, MTRoute mobiRoute, MobiTripContext mobiTripContext) {
		boolean ret = false;
		
		if (Objects.eq(mobiTripContext.getActiveRoute(), mobiRoute)) {
			int zoomRuleId = 0;
			if (mobiRoute.getRouteZoomTypeId() > MAX_ROUTE_RULE_ID) {
				zoomRuleId = mobiRoute.getRouteZoomTypeId()-1;
			} else {
				zoomRuleId = MAX_ROUTE_RULE_ID;
			}
			ret = zoomLevel > zoomRulesMap.get(zoomRuleId).getHideZoomLevel();
		} else {
			// When some route is active and the display type is not FULL, every other route is
			// hidden.
			if (mobiTripContext.getActiveRoute() != null && mobiTripContext.getRouteDisplayTypeCurrent() != MTRouteDisplayType.FULL) {
				ret = false;
			} else if (mobiRoute == null) {
				ret = false; 
			} else if (!zoomRulesMap.containsKey(mobiRoute.getRouteZoomTypeId())) {
				ret = zoomLevel > zoomRulesMap.get(DEFAULT_ROUTE_RULE_ID).getHideZoomLevel();
			} else {
				ret = zoomLevel > zoomRulesMap.get(mobiRoute.getRouteZoomTypeId()).getHideZoomLevel();
			}
		}
		
		return ret;
	}
	
	/**
	 * Unlike the other helpers there is no active-route adjustment: with zoom type 4 (full level
	 * 14) zoom 15 gives NORMAL_ROUTE and zoom 14 gives MEDIUM_ROUTE.
	 */
	public static ImageType getImageType(int zoomLevel, MTRoute mobiRoute, MobiTripContext mobiTripContext) {
		boolean isNormal = true;
		if (!zoomRulesMap.containsKey(mobiRoute.getRouteZoomTypeId())) {
			isNormal = zoomLevel > zoomRulesMap.get(DEFAULT_ROUTE_RULE_ID).getFullZoomLevel();
		} else {
			isNormal = zoomLevel > zoomRulesMap.get(mobiRoute.getRouteZoomTypeId()).getFullZoomLevel();
		}	
		
		return isNormal ? ImageType.NORMAL_ROUTE : ImageType.MEDIUM_ROUTE;
	}
	
	/**
	 * Same branching as isVisible but compared against the full zoom level, so a route can be
	 * visible yet still drawn with a thin line.
	 */
	public static boolean isFullLineWidth(int zoomLevel, MTRoute mobiRoute, MobiTripContext mobiTripContext) {
		boolean ret = false;
		
		if (Objects.eq(mobiTripContext.getActiveRoute(), mobiRoute)) {
			int zoomRuleId = 0;
			if (mobiRoute.getRouteZoomTypeId() > MAX_ROUTE_RULE_ID) {
				zoomRuleId = mobiRoute.getRouteZoomTypeId()-1;
			} else {
				zoomRuleId = MAX_ROUTE_RULE_ID;
			}
			ret = zoomLevel > zoomRulesMap.get(zoomRuleId).getFullZoomLevel();
		} else {
			if (mobiTripContext.getActiveRoute() != null && mobiTripContext.getRouteDisplayTypeCurrent() != MTRouteDisplayType.FULL) {
				ret = false;
			} else if (mobiRoute == null) {
				ret = false;
			} else if (!zoomRulesMap.containsKey(mobiRoute.getRouteZoomTypeId())) {
				ret = zoomLevel > zoomRulesMap.get(DEFAULT_ROUTE_RULE_ID).getFullZoomLevel();
			} else {
				ret = zoomLevel > zoomRulesMap.get(mobiRoute.getRouteZoomTypeId()).getFullZoomLevel();
			}
		}
		
		return ret;
	}

	/**
	 * Both levels are thresholds that the helpers compare with a strict greater-than.
	 */
	private static class MobiRouteZoomRules {
		private int fullZoomLevel;
		private int hideZoomLevel;
		
		public MobiRouteZoomRules(int fullZoomLevel, int hideZoomLevel) {
			this.fullZoomLevel = fullZoomLevel;
			this.hideZoomLevel = hideZoomLevel;
		}
		
		public int getFullZoomLevel() {
			return fullZoomLevel;
		}
		
		public int getHideZoomLevel() {
			return hideZoomLevel;
		}
	}
	
    private static class RouteComparator implements Comparator<MTRouteWayPoint> {

    	@Override
    	public int compare(MTRouteWayPoint lhs, MTRouteWayPoint rhs) {
    		return lhs.getWayPointOrderInAll() - rhs.getWayPointOrderInAll();
    	}
    }
	
    /**
     * Places not found on any active way point keep position 0 and so sort before every place that
     * has one; ties keep their order because Collections.sort is stable.
     */
    private class FullPlacesComparator implements Comparator<MTPlace> {
    	@Override
    	public int compare(MTPlace lhs, MTPlace rhs) {
    		int lpos=0, rpos=0; 
    		
    		for (MTRouteWayPoint wayPoint : activeMobiRouteWayPoints) {
    			if (wayPoint.getPointList().contains(lhs.getId())) {
    				lpos = wayPoint.getWayPointOrderInActive();
    				break;
    			}
    		}
    		
    		for (MTRouteWayPoint wayPoint : activeMobiRouteWayPoints) {
    			if (wayPoint.getPointList().contains(rhs.getId())) {
    				rpos = wayPoint.getWayPointOrderInActive();
    				break;
    			}
    		}

    		
			return lpos - rpos;
    	}
    }
}
