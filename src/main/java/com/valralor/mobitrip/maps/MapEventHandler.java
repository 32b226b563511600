/*
 * Callback contract the map uses to report user interaction: showing a place in full, taps that
 * hit waypoints, places, photos or routes, starting an azimuth to a place, and offering map
 * sources to load.
 */
package com.valralor.mobitrip.maps;

import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.utils.ActionDrawable;

import java.util.List;

/**
 * click event interface
 *
 */
public interface MapEventHandler {

	void showFullPlace(MTPlace place, MTRoute route, ActionDrawable markerDrawable, boolean focus);
	void onTap(List<MTRouteWayPoint> waypoints, List<MTPlace> places, List<String> photoUrls, 
			 List<MTRoute> routesToShowPopup, boolean longTap);

	void azimuthToPlace(MTPlace place, ActionDrawable closeAction);

	void onMapToLoad(List<OnlineMapSource> mapSources, List<MapLink> otherMaps);

}
