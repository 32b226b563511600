package com.valralor.mobitrip.programs;

import android.graphics.Color;
import android.util.Pair;

import com.nutiteq.components.Polygon;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.WorkMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds where a program sits on the map and how to draw it: an explicit center, an optional
 * bounding box, an outline polygon built from numbered points, colours and drawing modes.
 * getActingPoint chooses the point used as the program's center, taking the explicit center first,
 * then the box center, then a fixed default, so it never returns null. Outline points accumulate
 * across addPolygonPoints calls and are kept sorted by their integer key, and the Polygon is
 * rebuilt each time.
 */
public class ProgramLocationDetails {

	/**
	 * Unloaded outlines are translucent black, loaded ones translucent green (alpha 55), and the
	 * active one opaque red.
	 */
	public static final int DEFAULT_UNLOADED_POLYGON_COLOR = Color.argb(55, 0, 0, 0);
	public static final int DEFAULT_LOADED_POLYGON_COLOR = Color.argb(55, 0, 192, 0);
	public static final int ACTIVE_POLYGON_COLOR = Color.argb(255, 255, 0, 0);
	
	public enum ProgramLocationType {
		REGULAR_PROGRAM, MAP_PROGRAM, SPECIAL_PROGRAM, INSTALL_PROGRAM;
		
		/**
		 * DEFAULT and any type not listed map to REGULAR_PROGRAM, SPECIAL to SPECIAL_PROGRAM, and
		 * both MAP and OFFLINE_MAP_TILES to MAP_PROGRAM; INSTALL_PROGRAM is never returned here.
		 */
		public static ProgramLocationType getBasedOnProgramType(ProgramType programType) {
			ProgramLocationType ret;
			switch (programType) {
				case DEFAULT: {
					ret = REGULAR_PROGRAM;
					break;
				}
				case SPECIAL: {
					ret = SPECIAL_PROGRAM;
					break;
				}
				case MAP:
				case OFFLINE_MAP_TILES: {
					ret = MAP_PROGRAM;
					break;
				}
				default: {
					ret = REGULAR_PROGRAM;
				}
			}
			return ret;
		}
	}
	
	private String programId;
	private File iconFile;
	private WgsPoint defaultCenter = new WgsPoint(19.93876, 50.06316);
	private WgsPoint programCenter;
	private WgsBoundingBox box;
	private Integer polygoneColor = DEFAULT_UNLOADED_POLYGON_COLOR;
	private Polygon polygon;
	private List<Pair<Integer, WgsPoint>> polygons;
	private List<WgsPoint> sortedPolygons;
	private ProgramLocationType programLocationType = ProgramLocationType.REGULAR_PROGRAM;
	private WorkMode workMode = WorkMode.MAP;
	private boolean markAsLoaded;
	/**
	 * Starts at -1 until setPolygonVer is called.
	 */
	private int polygonVer = -1;
	
	/**
	 * Orders outline points by the Integer in each pair, ascending.
	 */
	private Comparator polygonsOrder = new Comparator<Pair<Integer, WgsPoint>>() {
		
		@Override
		public int compare(Pair<Integer, WgsPoint> obj1, Pair<Integer, WgsPoint> obj2) {
			return obj1.first - obj2.first;
		}

	};
	public ProgramLocationDetails(String programId, File iconFile, WgsPoint programCenter) {
		this.setProgramCenter(programCenter);
		this.programId = programId;
		this.iconFile = iconFile;
	}
	
	public void setMarkAsLoaded(boolean markAsLoaded) {
		this.markAsLoaded = markAsLoaded;
	}
	
	public boolean isMarkAsLoaded() {
		return markAsLoaded;
	}

	public String getProgramId() {
		return programId;
	}
	
	public File getIconFile() {
		return iconFile;
	}
	
	public void setProgramCenter(WgsPoint programCenter) {
		this.programCenter = programCenter;
	}
	
	/*
	 * meaning 'actingCenter' is not the box center of maps
	 */
	public WgsPoint getProgramCenter() {
		return programCenter;
	}
	
	public WgsPoint getRelativeCenter() {
		return box != null ? box.getBoundingBoxCenter() : null;
	}
	
	public void setProgramCenter(Long lat, Long lon) {
		setProgramCenter(MapUtils.getWgsPoint(lat, lon));
	}
	
	public WgsPoint getDefaultCenter() {
		return defaultCenter;
	}
	
	public WgsBoundingBox getBox() {
		return box;
	}
	
	public WgsPoint getLetfTop() {
		return box != null ? box.getWgsMin() : null;
	}
	
	/**
	 * Combines the box's maximum longitude with its minimum latitude; getRightTop does the
	 * reverse.
	 */
	public WgsPoint getLetfButton() {
		return box != null ? new WgsPoint(box.getWgsMax().getLon(), box.getWgsMin().getLat()) : null;
	}
	
	public WgsPoint getRightTop() {
		return box != null ? new WgsPoint(box.getWgsMin().getLon(), box.getWgsMax().getLat()) : null;
	}
	
	public WgsPoint getRightButton() {
		return box != null ? box.getWgsMax() : null;
	}
	
	public void set(long minLon, long minLat, long maxLon, long maxLat) {
		// Each long coordinate is converted with MapUtils before the box is built, in the order
		// min lon, min lat, max lon, max lat.
		box = new WgsBoundingBox(MapUtils.getlon(minLon), MapUtils.getlat(minLat), MapUtils.getlon(maxLon), MapUtils.getlat(maxLat));
	}
	
	public void setWorkMode(WorkMode workMode) {
		this.workMode  = workMode;
	}
	public WorkMode getWorkMode() {
		return workMode;
	}
	
	public void setLocationDrawMode(ProgramLocationType programLocationType) {
		this.programLocationType  = programLocationType;
	}
	
	public ProgramLocationType getProgramLocationType() {
		return programLocationType;
	}
	
	public void setPolygonVer(int polygonVer) {
		this.polygonVer = polygonVer;
	}
	
	public Integer getPolygonVer() {
		return polygonVer;
	}
	
	public void setPolygoneColor(int polygoneColor) {
		this.polygoneColor = polygoneColor;
	}
	
	public Integer getPolygoneColor() {
		return polygoneColor;
	}
	
	public void addPolygonPoints(List<Pair<Integer, WgsPoint>> points) {
		if (polygons == null) {
			polygons = new ArrayList<Pair<Integer, WgsPoint>>();
		}
		if (sortedPolygons == null) {
			sortedPolygons = new ArrayList<WgsPoint>();
		}
		// New points are added to the points already held, with no duplicate check, and the whole
		// list is re-sorted; keys 2, 0, 1 end up in order 0, 1, 2.
		polygons.addAll(points);
		Collections.sort(polygons, polygonsOrder);
		// The flat point list is rebuilt from the sorted pairs so that it and the Polygon follow
		// key order.
		sortedPolygons.clear();
		for (Pair<Integer, WgsPoint> point : polygons) {
			sortedPolygons.add(point.second);
		}
		polygon = new Polygon(sortedPolygons.toArray(new WgsPoint[]{}));
	}
	
	public Polygon getPolygon() {
		return polygon;
	}	
	
	public boolean isPolygonDefined() {
		// True once any point has been added; polygons stays null before the first
		// addPolygonPoints call.
		return polygons != null && polygons.size() > 0;
	}
	
	public List<WgsPoint> getPolygons() {
		return sortedPolygons;
	}
	
	public List<Pair<Integer, WgsPoint>> getPolygonsPair() {
		return polygons;
	}
	
	public WgsPoint getActingPoint() {
		return getProgramCenter() != null ? getProgramCenter() :
			getRelativeCenter() != null ? getRelativeCenter() : getDefaultCenter();
	}
	
}
