/*
 * One entry of the info view's navigation history. Each constructor fills one shape: a place with
 * its active route, a route with waypoints, a back action, place/route/waypoint lists, or a
 * find-dialog marker. The is* methods report which shape is present. Single checks test only for
 * null, while list checks also require at least one element.
 */
package com.valralor.mobitrip.info;

import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.utils.Action;

import java.util.Collection;

public class InfoNavigationHistoryRecord {

	private MTPlace singlePlace = null;
	private MTRoute singleRoute = null;
	private MTRoute activeRoute = null;
	private Collection<MTPlace> placesList = null;
	private Collection<MTRouteWayPoint> wayPointsList = null;
	private Collection<MTRoute> routeslist = null;

	private boolean findDialog = false;

	private Action backAction;

	public InfoNavigationHistoryRecord(final MTPlace singlePlace,
			final MTRoute activeRoute) {
		this.singlePlace = singlePlace;
		this.activeRoute = activeRoute;
	}

	public InfoNavigationHistoryRecord(final MTRoute route,
			final Collection<MTRouteWayPoint> wayPoints) {
		this.wayPointsList = wayPoints;
		this.singleRoute = route;
	}

	/**
	 * Record carrying only the action to run on going back; findDialog stays false.
	 */
	public InfoNavigationHistoryRecord(Action backAction) {
		findDialog = false;
		this.backAction = backAction;
	}

	public InfoNavigationHistoryRecord(
			final Collection<MTPlace> placesList,
			final Collection<MTRoute> routeslist,
			final  Collection<MTRouteWayPoint> wayPoints) {
		this.placesList = placesList;
		this.wayPointsList = wayPoints;
		this.routeslist = routeslist;
	}

	/**
	 * Marker record for the find dialog; all other fields stay null.
	 */
	public InfoNavigationHistoryRecord(boolean findDialog) {
		this.findDialog = findDialog;
	}

	public Action getBackAction() {
		return backAction;
	}

	public MTPlace getSinglePlace() {
		return singlePlace;
	}

	public boolean isSinglePlace() {
		return singlePlace != null;
	}
	
	public MTRoute getSingleRoute() {
		return singleRoute;
	}

	public boolean isSingleRoute() {
		return singleRoute != null;
	}

	public MTRoute getActiveRoute() {
		return activeRoute;
	}

	public Collection<MTPlace> getPlacesList() {
		return placesList;
	}

	/**
	 * Empty collections count as absent, same as null.
	 */
	public boolean isPlacesList() {
		return placesList != null && placesList.size() > 0;
	}

	public Collection<MTRouteWayPoint> getWayPointsList() {
		return wayPointsList;
	}

	public boolean isWayPointsList() {
		return wayPointsList != null && wayPointsList.size() > 0;
	}

	public Collection<MTRoute> getRouteslist() {
		return routeslist;
	}

	public boolean isRoutesList() {
		return routeslist != null && routeslist.size() > 0;
	}

	public boolean isFindDialog() {
		return findDialog;
	}

	/**
	 * The only setter: a back action can be attached after construction to records of any shape.
	 */
	public void setBackAction(Action backAction) {
		this.backAction = backAction;
	}
}
