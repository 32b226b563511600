/*
 * Represents one point of a route: its order among all points and among active points, position,
 * height, three boolean flags, the ids of the points it consists of, an optional reach text and an
 * audio file. decodeLine builds a point from one semicolon-separated line, unpacking a flag
 * integer with the bit masks, and getPointFlags packs the booleans back the same way. Equality and
 * hash use only the route id and the order among all points. The audio file path is built lazily
 * from the program mode.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/***
 * Way point on route
 * 
 *
 */
public class MTRouteWayPoint {
	
	/**
	 * Distinct bits, so flags combine by adding: an active icon point has 1 + 4 = 5.
	 */
	private static final int ACTIVE_MASK = 1;
	private static final int BREAK_MASK = 2;
	private static final int ICON_MASK = 4;
	
	
	/***
	 * (UID)Route Id
	 */
	private int routeId;
	
	/***
	 * For all points and for active point
	 */
	private int wayPointOrderInAll;
	/**
	 * Stays -1 until setWayPointOrderInActive is called, and getWayPointCharacteristic then shows
	 * -1.
	 */
	private int wayPointOrderInActive = -1;
	
	/***
	 * Title
	 */
	private String title;
	
	/***
	 * Position
	 */
	private WgsPoint position;
	
	/***
	 * Distance on route
	 */
	private Integer distanceOnRoute = null;
	
	/***
	 * Active way point
	 */
	private boolean activeWayPoint;
	
	/***
	 * Break point
	 */
	boolean isBreakPoint;
	
	/***
	 * Icon point
	 */
	boolean isIconPoint;
	
	/**
	 * Ids parsed from the optional ninth field of the decoded line; decodeLine gives an empty
	 * list, not null, when that field is absent.
	 */
	private List<Integer> pointList;
	
	private int height;
	
	/***
	 * Text shown when the way point is reached
	 */
	private String text;
	
	private File audioFile;
	
	private SimpleProgramMode simpleProgramMode;
	
	
	
	/***
	 * Constructor
	 * @param wayPointOrderInAll
	 * @param position
	 * @param height
	 * @param activeWayPoint
	 * @param isBreakPoint
	 * @param isIconPoint
	 * @param title
	 */
	public MTRouteWayPoint(
			int routeId,
			int wayPointOrderInAll,
			WgsPoint position,
			int height,
			boolean activeWayPoint,
			boolean isBreakPoint,
			boolean isIconPoint,
			String title,
			List<Integer> pointList,
			SimpleProgramMode simpleProgramMode){
		this.routeId = routeId;
		this.wayPointOrderInAll = wayPointOrderInAll;
		this.height = height;
		this.title = title;
		this.pointList = pointList;
		this.position = position;
		this.activeWayPoint = activeWayPoint;
		this.isBreakPoint = isBreakPoint;
		this.isIconPoint = isIconPoint;
		this.simpleProgramMode = simpleProgramMode;
						
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWayPointOrderInAll() {
		return wayPointOrderInAll;
	}

	public boolean isIconPoint() {
		return isIconPoint;
	}

	public boolean isActiveWayPoint() {
		return activeWayPoint;
	}

	public boolean isBreakPoint() {
		return isBreakPoint;
	}

	public WgsPoint getPosition() {
		return position;
	}

	public String getTitle() {
		return title;		
	}
	
	/***
	 * Sets distance on route. Can be null.
	 * @param distance
	 */
	public void setDistanceOnRoute(Integer distance){
		this.distanceOnRoute = distance;
	}
	
	/***
	 * Can be null
	 * @return
	 */
	public Integer getDistanceOnRoute(){
		return this.distanceOnRoute;
	}
	
	/***
	 * Order in active waypoints
	 * @param order
	 */
	public void setWayPointOrderInActive(int order){
		this.wayPointOrderInActive = order;
	}
	
	/***
	 * Order in active waypoints
	 * @return
	 */
	public int getWayPointOrderInActive(){
		return this.wayPointOrderInActive;
	}
	
	/***
	 * Way points consisting this way point
	 * @return
	 */
	public List<Integer> getPointList(){
		return this.pointList;
	}

	public String getWayPointCharacteristic(Context context){
		// Uses the order among active points, not among all points, so the number shown skips
		// inactive points.
		return context.getString(R.string.routes_waypoint)+" "+this.wayPointOrderInActive;
	}
	
	public int getPointFlags(){
		// Because each mask is a separate bit, adding equals a bitwise OR; an active break point
		// gives 1 + 2 = 3.
		return (isActiveWayPoint()?ACTIVE_MASK:0)+
				(isBreakPoint()? BREAK_MASK:0)+
				(isIconPoint()?ICON_MASK:0);
	}
	
	public int getRouteId(){
		return this.routeId;
	}
	
	
	public static boolean isIconPointFlag(int flags){
		// For example, flags 5 give true and flags 3 give false.
		return (flags & ICON_MASK) == ICON_MASK;  
	}


	


	public static boolean isActivePointFlag(int flags){
		return (flags & ACTIVE_MASK) == ACTIVE_MASK;
	}


	/***
	 * If break point
	 * @param flags
	 * @return
	 */
	public static boolean isBreakPoint(int flags){
		return (flags & BREAK_MASK) == BREAK_MASK;
	}


	
	
	public static Pair<Integer,MTRouteWayPoint> decodeLine(String line, DataPacketDefWrapper def){
		// Field layout: tab[1] route id, tab[2] order among all points, tab[3] title (trimmed),
		// tab[4] and tab[5] the two coordinates, passed to getWgsPoint as tab[5] then tab[4],
		// tab[6] height, tab[7] flags, tab[8] optional point ids; tab[0] is not read. Fewer than
		// eight fields throws ArrayIndexOutOfBoundsException and a non-numeric field throws
		// NumberFormatException.
		String [] tab = line.split(";");
		List<Integer> pointsIdList = new ArrayList<Integer>();	
		//Pointslist
		if (tab.length > 8){
			String [] txt = tab[8].split("\\|");
			for(String t:txt){
				// Empty entries between separators are skipped, so "3||5" yields [3, 5].
				if (t.trim().length() > 0){
					pointsIdList.add(Integer.valueOf(t));
				}

			}
		}



		int routeId = Integer.valueOf(tab[1]);
		int pointFlags = Integer.valueOf(tab[7]);
		boolean activeWayPoint = MTRouteWayPoint.isActivePointFlag(pointFlags);
		boolean isBreakPoint =MTRouteWayPoint.isBreakPoint(pointFlags);
		boolean isIconPoint=MTRouteWayPoint.isIconPointFlag(pointFlags);		
		MTRouteWayPoint mobiWay = 
				new MTRouteWayPoint(
						routeId,
						Integer.valueOf(tab[2]),
						MapUtils.getWgsPoint(
								Long.valueOf(tab[5]),
								Long.valueOf(tab[4])), 
						Integer.valueOf(tab[6]),	
						activeWayPoint,
						isBreakPoint,
						isIconPoint,
						tab[3].trim(),
						pointsIdList,
						def.getSimpleProgramMode());		
		// The route id is returned beside the point so callers can group points by route.
		return new Pair<Integer,MTRouteWayPoint>(routeId,mobiWay);

	}
	
	

	/***
	 * Compares way points
	 *
	 */
	public static class MTRouteWayPointComparator implements Comparator<MTRouteWayPoint> {
		public int compare(MTRouteWayPoint wp0, MTRouteWayPoint wp1){
			// Sorts ascending by order among all points.
			return wp0.getWayPointOrderInAll() - wp1.getWayPointOrderInAll();
			
		}
	}

	@Override
	public String toString(){
		String resultString =
				"WP - "+
				"title:"+this.title+
				" position:"+this.wayPointOrderInAll+
				" order:"+this.wayPointOrderInActive;
				
		return ""+resultString;
	}
	
	public void setWayPointReachText(String text){
		this.text = text;
	}
	
	private File getAudioFile(SimpleProgramMode simpleProgramMode){
		if (this.audioFile == null){
			// For example, route 12 and order 3 give "<audio folder>/12_3.dgzw". The path is
			// cached after the first call, so later calls ignore the mode argument.
			String audioPath = AppUtils.getProgramPath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE, simpleProgramMode) +
										"/"+routeId+"_"+this.wayPointOrderInAll+"."+"dgzw";		
			this.audioFile = new File(audioPath);
		}
		return this.audioFile;
	}
	
	/**
	 * Returns null after logging when the file does not exist; the caller must check for null and
	 * close the stream.
	 */
	public FileInputStream getNewAudioStream(){
		FileInputStream   fout=null;
		try {
			fout = new FileInputStream (getAudioFile(this.simpleProgramMode));
		} catch (FileNotFoundException e) {
			MTLog.e(AppUtils.getTag(this),"No Audio", e);
		}
		return fout;
	}
	
	
	public boolean hasAudio(){
		return getAudioFile(this.simpleProgramMode).exists();
	}
	
	public boolean hasWayPointReachText(){
		return text != null;
	}
	
	public String getWayPointReachText(){
		return this.text;
	}
	
	@Override
	public int hashCode(){
		// Consistent with equals, since equal points share both factors; route 4 with order 6
		// hashes to 24.
		return routeId*wayPointOrderInAll;
	}
	
	@Override
	public boolean equals(Object object){
		boolean result = false;
		if (object instanceof MTRouteWayPoint){
			MTRouteWayPoint wPoint = (MTRouteWayPoint)object;
			if (wPoint.routeId == this.routeId && 
					wPoint.wayPointOrderInAll == this.wayPointOrderInAll){
				result = true;
			}
		}
		return result;
	}

	

}
