/*
 * Draws an altitude profile line and overlays it with icons for a route's active way points and a
 * marker for the current position. onRender lets the base line renderer draw, then drawWayPoints
 * places numbered icons at the pixel positions of the plotted points. It also records those
 * positions so getWayPoints can hit-test taps against them. The marker appears only if
 * updateGpsLocation has run before the render: it projects the location onto the nearest route
 * segment, and drawWayPoints turns that projection into an offset along the distance axis.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import com.androidplot.exception.PlotRenderException;
import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders altitude profile for specific MobiRoute.
 * 
 * @param <FormatterType>
 */
public class MTRouteAltituideProfileRenderer<FormatterType extends LineAndPointFormatter> extends
		LineAndPointRenderer<FormatterType> {
	private final int ACTIVE_POINT_CIRCLE_WIDTH = 4;
	private MobiTripContext mobiTripContext;
	private MTRoute mtRoute;
	private Context context;
	private Paint locationPaint;

	/**
	 * Rebuilt on every draw and holds only active way points with plottable values, so taps match
	 * what was last rendered.
	 */
	private Map<MTRouteWayPoint, PointF> pointsScreenCoordinations = new HashMap<MTRouteWayPoint, PointF>();
	/**
	 * Passed to the route's nearest way point search; a location farther than this from every way
	 * point clears the marker.
	 */
	private final int MAX_DISTANCE_FROM_ROUTE = 100;
	private WgsPoint routeCrossLocation;
	private Double distanceToRouteFromCurrentLocation;
	private MTRouteWayPoint nearestToCurrentLocation;

	public MTRouteAltituideProfileRenderer(XYPlot plot, MobiTripContext mobiTripContext,
			Context context) {
		super(plot);
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		locationPaint = new Paint();
		locationPaint.setColor(Color.BLUE);
		locationPaint.setAntiAlias(true);
	}

	@Override
	public void onRender(Canvas canvas, RectF plotArea) throws PlotRenderException {
		super.onRender(canvas, plotArea);
		// Only series whose formatter names this renderer class are decorated.
		for (XYSeries xySeries : getPlot().getSeriesListForRenderer(getClass())) {
			drawWayPoints(canvas, plotArea, xySeries, (LineAndPointFormatter) getFormatter(xySeries));
		}
	}

	private void clearLocationDetails() {
		nearestToCurrentLocation = null;
		routeCrossLocation = null;
		distanceToRouteFromCurrentLocation = null;
	}

	/**
	 * Updates active position.
	 */
	public void updateGpsLocation() {
		if (mobiTripContext.getLocationInWgs() == null || mtRoute == null) {
			clearLocationDetails();
			return;
		}
		// find nearest route segment
		MTRouteWayPoint nearest = mtRoute.getNearestWayPoint(mobiTripContext.getLocationInWgs(),
				MAX_DISTANCE_FROM_ROUTE);
		if (nearest == null) {
			clearLocationDetails();
			return;
		}
		MTRouteWayPoint toFunction = mtRoute.getNextWayPoint(nearest);
		// When getNextWayPoint returns the way point itself, at the end of the route, the segment
		// is taken toward the previous point instead. If that also returns itself, there is no
		// segment and the marker is cleared.
		if (nearest.equals(toFunction)) {
			toFunction = mtRoute.getPrevWayPoint(nearest);
			if (nearest.equals(toFunction)) {
				clearLocationDetails();
				return;
			}
		}
		// find cross location
		Pair<WgsPoint, Double> retPair = MapUtils.findCrossPoint(nearest.getPosition(),
				toFunction.getPosition(), mobiTripContext.getLocationInWgs());
		// Stores the location's projection onto the segment; drawWayPoints measures from this
		// point to the nearest way point.
		routeCrossLocation = retPair.first;
		nearestToCurrentLocation = nearest;
		distanceToRouteFromCurrentLocation = retPair.second;
	}

	/**
	 * Updates navigated route.
	 * 
	 * @param route
	 */
	public void updateMtRoute(MTRoute route) {
		this.mtRoute = route;
	}

	public MTRoute getMtRoute() {
		return mtRoute;
	}

	/**
	 * Returns way points near touched point in a chart.
	 * 
	 * @param clickedPoint
	 * @param sensitive
	 * @return
	 */
	public List<MTRouteWayPoint> getWayPoints(PointF clickedPoint, float sensitive) {
		List<MTRouteWayPoint> ret = new ArrayList<MTRouteWayPoint>();
		for (MTRouteWayPoint wayPoint : pointsScreenCoordinations.keySet()) {
			PointF pointF = pointsScreenCoordinations.get(wayPoint);
			// Uses the Euclidean pixel distance, and the tolerance is inclusive. A stored point at
			// (100, 50) and a tap at (103, 54) are 5 apart, so a tolerance of 5 matches.
			float dis = PointF.length(pointF.x - clickedPoint.x, pointF.y - clickedPoint.y);
			if (dis <= sensitive) {
				ret.add(wayPoint);
			}
		}
		return ret;
	}

	private void drawWayPoints(Canvas canvas, RectF plotArea, XYSeries series,
			LineAndPointFormatter formatter) throws PlotRenderException {
		XYPlot plot = getPlot();
		int size = series.size();
		List<MTRouteWayPoint> wayPoints;
		if (mtRoute != null) {
			wayPoints = mtRoute.getAllRouteWayPoints();
		} else {
			wayPoints = new ArrayList<MTRouteWayPoint>();
		}
		pointsScreenCoordinations.clear();
		Number x = null;
		Number y = null;
		Number locx = null;
		Number locy = null;
		PointF p;
		for (int i = 0; i < size; i++) {
			// draw vertices.
			MTRouteWayPoint wayPoint;
			// Series entry i is paired with way point i + 1. Entries with no such way point draw
			// nothing and cannot carry the location marker.
			if (wayPoints.size() > i + 1) {
				wayPoint = wayPoints.get(i + 1);
			} else {
				wayPoint = null;
			}
			if (wayPoint != null) {
				y = series.getY(i);
				x = series.getX(i);
				if (y == null || x == null) {
					continue;
				}
				if (wayPoint.isActiveWayPoint()) {
					// Maps chart values to pixels with the plot's calculated bounds, so icons line
					// up with the drawn line.
					p = ValPixConverter.valToPix(x, y, plotArea, plot.getCalculatedMinX(),
							plot.getCalculatedMaxX(), plot.getCalculatedMinY(), plot.getCalculatedMaxY());
					pointsScreenCoordinations.put(wayPoint, p);
					if (formatter.getVertexPaint() != null) {
						boolean offScreen = p.x > plotArea.right || p.y > plotArea.bottom
								|| p.x < plotArea.left || p.y < plotArea.top;
						if (!offScreen) {
							BitmapDrawable bitmapDrawable = IconsManager.getInstance(context)
									.getRouteMapIcon(mtRoute, ImageType.NORMAL);
							// The order number is drawn onto a new drawable that wraps the bitmap
							// from IconsManager.
							bitmapDrawable = new BitmapDrawable(bitmapDrawable.getBitmap());
							bitmapDrawable = UiUtils.putTextOnDrawables(bitmapDrawable,
									wayPoint.getWayPointOrderInActive());
							int wt = bitmapDrawable.getBitmap().getWidth();
							int ht = bitmapDrawable.getBitmap().getHeight();
							// The icon of the first active way point extends right from the point,
							// and the icon of the last one ends at it. Other icons are centered
							// horizontally, and all icons are centered vertically.
							if (mtRoute.getActiveMobiRouteWayPoints().get(0).equals(wayPoint)) {
								canvas.drawBitmap(bitmapDrawable.getBitmap(), p.x, p.y - ht / 2, null);
							} else if (mtRoute.getActiveMobiRouteWayPoints()
									.get(mtRoute.getActiveMobiRouteWayPoints().size() - 1).equals(wayPoint)) {
								canvas.drawBitmap(bitmapDrawable.getBitmap(), p.x - wt, p.y - ht / 2, null);
							} else {
								canvas.drawBitmap(bitmapDrawable.getBitmap(), p.x - wt / 2, p.y - ht / 2, null);
							}
						}

					}
				}
				if (nearestToCurrentLocation != null && nearestToCurrentLocation.equals(wayPoint)) {
					locx = x;
					locy = y;
				}
			}
		}
		// Draw active point
		if (nearestToCurrentLocation != null && locx != null && locy != null) {
			// The distance from the nearest way point to the cross point is added to that point's
			// x value, so the marker sits between plotted points. The marker keeps the nearest
			// point's altitude.
			int deltax = (int) MapUtils.getDisntace(routeCrossLocation,
					nearestToCurrentLocation.getPosition());
			// At the end of the route the projection lies toward the previous way point.
			if (nearestToCurrentLocation.equals(mtRoute.getNextWayPoint(nearestToCurrentLocation))) {
				deltax = -deltax;
			}
			// Add location point
			p = ValPixConverter.valToPix(locx.intValue() + deltax, locy, plotArea,
					plot.getCalculatedMinX(), plot.getCalculatedMaxX(), plot.getCalculatedMinY(),
					plot.getCalculatedMaxY());
			mobiTripContext.getLocationStatus().drawOnCanvas(p.x, p.y, 5, 15, canvas);

		}
	}
}
