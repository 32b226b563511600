package com.valralor.mobitrip.routes;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.maps.MapUtils;

public class MTRouteWayPointTrackingStatus {

	private MTRouteWayPoint wayPoint;
	
	private int lastDistance = -1;
	
	private long lastTime = -1;
	
	/***
	 * Time when waypoint was last time approaching
	 */
	private long lastApproachingTime = -1;

	private float speed = 0;
	
	public MTRouteWayPointTrackingStatus(MTRouteWayPoint wayPoint){
		this.wayPoint =wayPoint;
	}
	
	
	/***
	 * Updates speed and distance for the given time and position
	 */
	public void update(long currentTime, WgsPoint currentPosition){
		
		// Distance in whole meters, truncated.
		int distance = (int)MapUtils.getDisntace(wayPoint.getPosition(), currentPosition);
		
		// The first update only records the distance and time, because no speed can be computed
		// yet.
		if (lastDistance != -1){
			// Equal times give a division by zero, which makes the speed infinite or NaN.
			float timeDiff = (currentTime - lastTime)/1000F;
			float metersDiff = lastDistance - distance;
			speed = metersDiff / timeDiff;
			// A positive speed means the point is getting closer. Moving away slower than 0.3 m/s
			// still counts as approaching, so small GPS jitter does not reset the approach time.
			if (speed > -0.3F){
				lastApproachingTime = currentTime;
			}
		}
		lastDistance = distance;
		lastTime = currentTime;
	}
	
	
	/***
	 *  Sets last approaching time to the given time.
	 *  @param all if true
	 *  all variables are reset.
	 */
	public void reset(long currentTime, boolean all){
		 // The approach time is always reset; with all set, the next update starts again without a
		 // speed.
		 this.lastApproachingTime = currentTime;
		 if (all){
			 lastDistance = -1;
				lastTime = -1;
				speed = 0;
		 }
	}
	
	
	/***
	 * Returns last selected time when waypoint was approaching
	 * @return
	 */
	public long getLastApproachingTime(){
		return this.lastApproachingTime;
	}


	public int getLastDistance() {
		return lastDistance;
	}


	public long getLastTime() {
		return lastTime;
	}

	public float getSpeed(){
		return speed;
	}

	
}
