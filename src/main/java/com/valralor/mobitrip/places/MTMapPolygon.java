/*
 * Draws a program-location polygon on the map, choosing its style on each paint from the location
 * type and the shared MobiTripContext. Three styles are built once from the location's polygon
 * colour; two shared static styles cover hidden and unknown cases. Draw order puts the polygon of
 * the active program above the others.
 */
package com.valralor.mobitrip.places;

import com.nutiteq.components.LineStyle;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.PolyStyle;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.Rectangle;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.wrappers.Graphics;
import com.valralor.mobitrip.maps.DrawOrderValues;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.utils.Objects;

public class MTMapPolygon extends Polygon {

	/**
	 * Zero colours and zero line width, so the shape draws nothing visible.
	 */
	private static PolyStyle hidestyle = new PolyStyle(0, 0, new LineStyle(0, 0));
	private static PolyStyle defaulStyle = new PolyStyle(0xff000000, 0, new LineStyle(0xff000000, 2));

	private PolyStyle noFillStyle;
	private PolyStyle activeStyle;
	private PolyStyle installStyle;
	
	private ProgramLocationDetails locationDetails;
	private MobiTripContext mobiTripContext;

	public MTMapPolygon(WgsPoint[] corners, ProgramLocationDetails locationDetails, MobiTripContext mobiTripContext) {
		super(corners,false);
		this.locationDetails = locationDetails;
		this.mobiTripContext = mobiTripContext;
		// The top byte is forced to FF, then masked: colour 0x00336699 gives install 0xFF336699,
		// noFill 0x88336699 and active 0xAA336699.
		int noFill = (locationDetails.getPolygoneColor() | 0xFF000000) & 0x88FFFFFF;
		int active = (locationDetails.getPolygoneColor() | 0xFF000000) & 0xAAFFFFFF;
		// Install style uses the opaque colour with a line width of 3; noFill uses width 2 and
		// active width 4.
		installStyle = new PolyStyle(
				(locationDetails.getPolygoneColor() | 0xFF000000),
				0, 
				new LineStyle(
						(locationDetails.getPolygoneColor() | 0xFF000000)
						, 3));
		noFillStyle = new PolyStyle(
				noFill,
				0, 
				new LineStyle(
						noFill, 2));
		activeStyle = new PolyStyle(
				active,
				0, 
				new LineStyle(
						active, 4));
	}

	@Override
	public void paint(Graphics g, MapPos origin, int worldWidth,
			int clickTolerance, Rectangle clickBounds) {
		// The style is reset before every paint so the drawing follows changes to the context's
		// hide flag and active place mode.
		this.setStyle(getPolyStyle());
		super.paint(g, origin, worldWidth, clickTolerance, clickBounds);
	}
	
	private PolyStyle getPolyStyle() {
		PolyStyle r;
		// The hide flag overrides every location type.
		if (mobiTripContext.isHide()) {
			r = hidestyle;
		} else {
			switch (locationDetails.getProgramLocationType()) {
			case REGULAR_PROGRAM:
				// A regular program is drawn active only when its program id matches that of the
				// context's active place mode.
				if (mobiTripContext.getActivePlaceMode() != null && 
					Objects.eq(locationDetails.getProgramId(), mobiTripContext.getActivePlaceMode().getProgramId()) &&
					Objects.eq(locationDetails.getProgramId(), mobiTripContext.getActivePlaceMode().getProgramId())) {
					r = activeStyle;
				} else {
					r = noFillStyle;
				}
				break;
			case MAP_PROGRAM:
				r = noFillStyle;
				break;
			case SPECIAL_PROGRAM:
				r = hidestyle;
				break;
			case INSTALL_PROGRAM:
				r = installStyle;
				break;
			default:
				r = defaulStyle;
				break;
			}
		}
		return r;
	}
	
	
	@Override
	public boolean isVisible(int mapX, int mapY, int mapWidth, int mapHeight,
			int mapZoom) {
		return super.isVisible(mapX, mapY, mapWidth, mapHeight, mapZoom);
	}
		
		
	@Override
	public int getDrawOrderValue() {
		// Calls equals on the location's program id, so that id must be non-null whenever an
		// active place mode is set.
		if (mobiTripContext.getActivePlaceMode() != null && 
				locationDetails.getProgramId().equals(mobiTripContext.getActivePlaceMode().getProgramId())) {
			return DrawOrderValues.ACTIVE_POLYGON.getOrderValue();
		} else {
			return DrawOrderValues.POLYGON.getOrderValue();
		}
	}
}
