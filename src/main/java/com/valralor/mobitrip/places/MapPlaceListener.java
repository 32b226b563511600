/*
 * Lets place-handling code drive the map view: it adds and removes places, routes, program
 * polygons and point views, rotates and refreshes the map, and switches interaction modes such as
 * point location, polygon selection and route preview.
 */
package com.valralor.mobitrip.places;

import android.view.View;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapPosBox;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.location.FrontPlaceView;
import com.valralor.mobitrip.maps.MapEventHandler;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionDrawable;

import java.util.Collection;
import java.util.List;

public interface MapPlaceListener
{
	public void removeAllPolygons();
	public void removePlaces(Collection<MTPlace> places);
	/**
	 * isRecenter comes with the places being added.
	 */
	public void addPlaces(Collection<MTPlace> places,boolean isRecenter);
	public void addPlace(MTPlace place);
	public void removePlace(MTPlace place);
	public void removeRoutes(Collection<MTRoute> routes);
	public void addRoutes(Collection<MTRoute> routes);
	public boolean addLocations(List<ProgramLocationDetails> programsPolyLogs);
	public void removePolygon(Program programsPolyLog);
	public void removeAllPrograms();
	public void rotateMap(float value);
	public void rotateMap(float value,WgsPoint center);
	public boolean isMobiRouteVisibleOnMap(MTRoute mobiRouteObj);
	public void setEventHandler(MapEventHandler eventHandler);
	/**
	 * Takes a location and returns a zoom level as an int.
	 */
	public int findNearestZoomLevelWithMap(WgsPoint location);
	public void stopMapRotation();
	public void requestMapRefresh();
	public void requestMapReload();
	public void setLoadingStatusVisible(boolean value);
	/**
	 * Tests a WGS point against a polygon.
	 */
	public boolean isInside(Polygon wgsPolygon, WgsPoint wgsPoint);
	/**
	 * Each view-adding method takes a normal and a selected drawable, a z-index and optional extra
	 * drawables, and returns an int.
	 */
	public int addRouteView(ActionDrawable arrowMarker,	ActionDrawable arrowSelecteMarker, MTRoute mobiRouteObj,
			MTRouteWayPoint mobiRouteWayPointObj, int zindex, ActionDrawable ...secondDrawables);
	public int addWayPointView(ActionDrawable arrowMarker, ActionDrawable arrowSelecteMarker, MTRoute mobiRouteObj, 
			MTRouteWayPoint mobiRouteWayPointObj, int zindex,ActionDrawable ...secondDrawables);
	public int addPointView(ActionDrawable marker, ActionDrawable selectedMarker,
			MTPlace mobiCategoryObj, FrontPlaceView.FrontMode scrolFrontMenu, int zIndex, ActionDrawable ...secondDrawables);
	/**
	 * Gives the WGS box around a center at a zoom level; getWgsBoxToMapPosBox converts such a box
	 * to map positions.
	 */
	public WgsBoundingBox getWgsBoundingBox(WgsPoint center, int zoomLevel);
	public MapPosBox getWgsBoxToMapPosBox(WgsBoundingBox wgsBox);
	public void removeAll();
	public void removeAllRoutes();
	public void removePointViews(FrontPlaceView.FrontMode frontMode);
	public void removePointView(int id);
	public View getMapView();
	public void clearSelection();
	public void deactiveModePointLocation();
	public void deactiveAllModes();
	/**
	 * actionResult receives a pair of WgsPoint values.
	 */
	public void activeModePointLocation(WgsPoint point, ActionDouble<WgsPoint, WgsPoint> actionResult);
	public void clearHighlight();
	/**
	 * The listener receives a MapPos and a WgsPoint.
	 */
	public void activeModePolygonSelect(ActionDouble<MapPos, WgsPoint> applyListenr);
	public void deactiveModePolygonSelect();
	public void activeModeRoutePreview();
	public void deactiveModeRoutePreview();
	
}
