/*
 * Keeps track of which routes, route lines, programs, polygons and places are loaded or drawn on
 * the map, each kind in its own collection with store, check, get, remove and clear methods.
 * Routes and id-keyed places sit in concurrent collections, while the three program-keyed maps are
 * plain HashMaps. No method keeps two collections in step: removing a route from storage leaves
 * its lines in routeLines, so callers must update each collection themselves. Methods named
 * getAll… return fresh copies, while the id and key getters return live key views.
 */
package com.valralor.mobitrip;

import com.nutiteq.components.Place;
import com.valralor.mobitrip.places.MTMapPolygon;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class MapDataContainer {
	/**
	 * Maps a route to the lines drawn for it. A route counts as on the map exactly when it is a
	 * key here, which is all isRouteOnMap checks.
	 */
	private final Map<MTRoute, List<MTRouteLine>> routeLines = new ConcurrentHashMap<MTRoute, List<MTRouteLine>>();
	/**
	 * Copy-on-write set, so routes equal by equals are kept once and iteration sees a snapshot. It
	 * is separate from routeLines.
	 */
	private final Set<MTRoute> allRoutes = new CopyOnWriteArraySet<MTRoute>();

	/**
	 * Programs keyed by string id. storeProgramsInClose merges into this map, so callers that want
	 * to replace the contents must call clearStoredProgramsInClose first.
	 */
	private final Map<String, Program> programInClose = new HashMap<String, Program>();
	private final Map<String, Place> programOnMap = new HashMap<String, Place>();
	private final Map<String, MTMapPolygon> polygonOnMap = new HashMap<String, MTMapPolygon>();

	/**
	 * Keyed by MTPlace.getId(). Storing two places with the same id keeps only the later one.
	 */
	private final Map<Integer, MTPlace> placesSource = new ConcurrentHashMap<Integer, MTPlace>();
	private final Map<Integer, Place> placeOnMap = new ConcurrentHashMap<Integer, Place>();

	/**
	 * STORING PROGRAMS IN CLOSE {@link Program}
	 */

	public void storeProgramsInClose(Map<String, Program> programsMap) {
		programInClose.putAll(programsMap);
	}

	public void clearStoredProgramsInClose() {
		programInClose.clear();
	}

	public Map<String, Program> getAllProgramsInClose() {
		// Returns a copy, so changes the caller makes to the returned map do not reach the stored
		// one.
		return new HashMap<String, Program>(programInClose);
	}

	/**
	 * STORING {@link MTRoute}
	 */
	public Collection<MTRoute> getAllStoredRoutes() {
		return new HashSet<MTRoute>(allRoutes);
	}

	public void storeRoutes(Collection<MTRoute> mtRoutes) {
		allRoutes.addAll(mtRoutes);
	}

	public void clearRoutesStorage() {
		allRoutes.clear();
	}

	public void removeRoutesFromStorage(Collection<MTRoute> mtRoutes) {
		allRoutes.removeAll(mtRoutes);
	}

	public boolean isRouteInStorage(MTRoute mtRoute) {
		return allRoutes.contains(mtRoute);
	}

	/**
	 * STORING SOURCE {@link MTPlace}
	 */
	public Collection<MTPlace> getAllStoredPlaces() {
		// Values go into a HashSet, so places that are equal by equals come back once.
		return new HashSet<MTPlace>(placesSource.values());
	}

	public boolean isPlaceInStorage(int placeId) {
		return placesSource.containsKey(placeId);
	}

	public MTPlace getStoredMTPlace(int placeId) {
		return placesSource.get(placeId);
	}

	public void storeMTPlaces(Collection<MTPlace> mtPlaces) {
		for (MTPlace tmpPlace : mtPlaces)
			placesSource.put(tmpPlace.getId(), tmpPlace);
	}

	public void removeMTPlaces(Collection<MTPlace> mtPlaces) {
		for (MTPlace tmpPlace : mtPlaces)
			placesSource.remove(tmpPlace.getId());
	}

	public void clearMTPlaceStorage() {
		placesSource.clear();
	}

	/**
	 * STORING {@link Place} on Map
	 */

	public Collection<Place> getAllStoredPlacesOnMap() {
		// Returns a list copy, so later stores and removals do not show in the returned
		// collection.
		return new ArrayList<Place>(placeOnMap.values());
	}

	public boolean isPlaceOnMap(int placeId) {
		return placeOnMap.containsKey(placeId);
	}

	public void storeMapPlace(int placeId, Place mapPlace) {
		placeOnMap.put(placeId, mapPlace);
	}

	public Place getStoredMapPlace(int placeId) {
		return placeOnMap.get(placeId);
	}

	public Collection<Integer> getStoredMapPlaceIds() {
		// Returns the map's live key view rather than a copy, so ids added or removed later show
		// through it.
		return placeOnMap.keySet();
	}

	public void clearMapPlaceStorage() {
		placeOnMap.clear();
	}

	public Place removeMapPlaceFromStorage(int placeId) {
		return placeOnMap.remove(placeId);
	}

	public void storePolygonOnMap(String key, MTMapPolygon tmp) {
		polygonOnMap.put(key, tmp);
	}

	public boolean isProgramPolygonOnMap(String programId) {
		return polygonOnMap.containsKey(programId);
	}

	public Collection<MTMapPolygon> getAllPolygons() {
		return new HashSet<MTMapPolygon>(polygonOnMap.values());
	}

	/**
	 * Has the same effect as clearPolygonStorage.
	 */
	public void removeAllPolygons() {
		polygonOnMap.clear();
	}

	public MTMapPolygon removePolygon(String programId) {
		return polygonOnMap.remove(programId);
	}

	public Collection<String> getStoredPolygonsProgramId() {
		// Live key view of the polygon map, not a snapshot.
		return polygonOnMap.keySet();
	}

	public MTMapPolygon getStoredPolygon(String programId) {
		return polygonOnMap.get(programId);
	}

	public void clearPolygonStorage() {
		polygonOnMap.clear();
	}

	/**
	 * STORING PROGRAMS ON MAP {@link Place}
	 */
	public void storeProgramOnMap(String programId, Place mapPlace) {
		programOnMap.put(programId, mapPlace);
	}

	public boolean isProgramOnMap(String programId) {
		return programOnMap.containsKey(programId);
	}

	public Collection<Place> getAllProgramPlaces() {

		return new ArrayList<Place>(programOnMap.values());
	}

	public void removeAllPrograms() {
		programOnMap.clear();
	}

	public Collection<String> getStoredProgramIds() {

		// Live key view; it changes as programs are stored or removed.
		return programOnMap.keySet();
	}

	public Place getStoredProgramPlace(String programId) {
		return programOnMap.get(programId);
	}

	/**
	 * Has the same effect as removeAllPrograms.
	 */
	public void clearProgramSotrage() {
		programOnMap.clear();
	}

	/**
	 * STORING ROUTE LINES ON MAP {@link MTRoute}
	 */

	public boolean isRouteOnMap(MTRoute mtRoute) {
		return routeLines.containsKey(mtRoute);
	}

	public List<MTRouteLine> removeRouteFromMap(MTRoute mtRoute) {
		return routeLines.remove(mtRoute);
	}

	public void removeRoutesFromMap(Collection<MTRoute> mtRoutes) {
		// Only drops the drawn lines. The routes stay in allRoutes unless removeRoutesFromStorage
		// is also called.
		for (MTRoute tmpRoute : mtRoutes) {
			routeLines.remove(tmpRoute);
		}
	}

	public void storeRouteOnMap(MTRoute mtRoute, List<MTRouteLine> routeLines) {
		// Replaces any earlier list for this route and keeps the caller's list object itself.
		this.routeLines.put(mtRoute, routeLines);
	}

	public Collection<MTRoute> getStoredMapRoutes() {
		// Live key view of routeLines.
		return routeLines.keySet();
	}

	public void clearMapRoutesStorage() {
		routeLines.clear();
	}

	public List<MTRouteLine> getRouteLines(MTRoute mtRoute) {
		List<MTRouteLine> ret = routeLines.get(mtRoute);
		// A missing route yields a new empty list on each call, so adding to it stores nothing. A
		// stored route yields the stored list itself, which the caller then shares.
		return ret == null ? new ArrayList<MTRouteLine>() : routeLines.get(mtRoute);
	}

	public List<MTRouteLine> getAllStoredRouteLines() {
		List<MTRouteLine> ret = new ArrayList<MTRouteLine>();

		// Flattens every route's lines in map iteration order, so each route's lines stay
		// together.
		for (List<MTRouteLine> tmpList : routeLines.values())
			ret.addAll(tmpList);

		return ret;
	}

}
