/*
 * Builds a dialog that plots a route's altitude against cumulative distance and reports the way
 * points the user taps on the chart. The constructor assembles the title bar, chart and window
 * once. update then replaces the plotted series and hands the route to a single renderer that is
 * shared with the chart's formatter. Taps the chart does not consume are hit-tested through that
 * renderer, and any matches go to the selection callback with the route. updateGpsLocation
 * recomputes the position marker through the same renderer and redraws.
 */
package com.valralor.mobitrip.routes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing the altitude profile of a route.
 */
public class MTRouteAltitudeProfileDialog {
	/**
	 * Created by update, or by the formatter, and then reused for every later route. Hit-testing
	 * and location drawing therefore use the same renderer the chart draws with.
	 */
	private MTRouteAltituideProfileRenderer profileRenderer;
	private AltitudeProfilePlot xyPlot;
	private Context context;
	private Dialog dialog;
	private MobiTripContext mobiTripContext;
	private SimpleXYSeries profileSeries;
	private CustomtTitle customtTitle;
	private Action backAction;
	/**
	 * Receives the route and the way points found within touch tolerance of a chart tap. It is
	 * called only when at least one way point matches.
	 */
	private ActionDouble<MTRoute, List<MTRouteWayPoint>> onWaypointsSelect;

	public MTRouteAltitudeProfileDialog(
			ActionDouble<MTRoute, List<MTRouteWayPoint>> onWaypointsSelect,
			Action backAction, MobiTripContext mobiTripContext, Context context) {
		super();
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.backAction = backAction;
		this.onWaypointsSelect = onWaypointsSelect;
		init();
	}

	/**
	 * Updates location.
	 */
	public void updateGpsLocation() {
		// The renderer exists only after update has run, so location updates that arrive before
		// the first route are ignored.
		if (profileRenderer != null) {
			profileRenderer.updateGpsLocation();
			xyPlot.redraw();
		}
	}

	private void init() {
		// Title bar
		customtTitle = new CustomtTitle(context);
		customtTitle.setImageResource(R.drawable.altitiudeprofile);
		// Dialog and sizes configuration
		int w;
		int h;
		// Extra-large screens get a fixed 500 by 600 window. Otherwise the dialog spans the full
		// width and 80 percent of the height, so a 1000-pixel-high screen gives h = 800.
		if (UiUtils.isXLarge()) {
			h = 600;
			w = 500;
		} else {
			h = (int) (mobiTripContext.getScreenHeight() * 0.8);
			w = mobiTripContext.getScreenWidht();
		}

		xyPlot = new AltitudeProfilePlot(context, "");
		xyPlot.getLegendWidget().setVisible(false);
		xyPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
		xyPlot.setPlotMargins(0, 0, 0, 0);
		xyPlot.setPlotPadding(0, 0, 0, 0);
		xyPlot.getGraphWidget().setMarginLeft(-30);
		xyPlot.getGraphWidget().setMarginRight(20);
		xyPlot.getGraphWidget().setMarginBottom(10);
		xyPlot.getGraphWidget().setMarginTop(12);
		xyPlot.getGraphWidget().setRangeLabelHorizontalOffset(3);
		xyPlot.getGraphWidget().setRangeLabelVerticalOffset(3);
		xyPlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
		xyPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
		String altitiudeString = context.getString(R.string.route_altitude_profile_altitiute);
		String distanceString = context.getString(R.string.route_altitude_profile_distance);
		xyPlot.setRangeLabel(altitiudeString);
		xyPlot.setDomainLabel(distanceString);
		Rect rect = new Rect();
		xyPlot.getDomainLabelWidget()
				.getLabelPaint()
				.getTextBounds(distanceString, 0, distanceString.length(), rect);
		// Shifts the label left of center by half its text width so it appears centered, and
		// places it its text height plus one pixel up from the bottom.
		xyPlot.getDomainLabelWidget().position(-rect.width() / 2,
				XLayoutStyle.ABSOLUTE_FROM_CENTER, rect.height() + 1, YLayoutStyle.ABSOLUTE_FROM_BOTTOM);
		xyPlot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The plot's own touch handling gets the first chance at each event. Only events
				// it does not consume are checked for way point taps, and returning true keeps the
				// rest of the gesture coming to this listener.
				if (!xyPlot.onTouch(v, event)) {
					processChartTouch(v, event);
				}
				return true;
			}
		});

		// Main layout
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		mainLayout.addView(customtTitle);
		mainLayout.addView(xyPlot, UiUtils.getParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Dialog
		dialog = new Dialog(context, R.style.NoTitleDialogDark);
		dialog.setContentView(mainLayout);
		dialog.getWindow().setLayout(w, h);
	}

	/**
	 * Processes user touch a chart.
	 * 
	 * @param v
	 * @param event
	 */
	public void processChartTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			PointF touchedPoint = new PointF(event.getX(), event.getY());
			// The touch is compared with the screen positions recorded at the last render, using
			// the context's map touch tolerance. The result can be empty.
			List<MTRouteWayPoint> touched = profileRenderer.getWayPoints(touchedPoint,
					mobiTripContext.getMapTouchTolerance());
			if (touched != null && touched.size() > 0) {
				onWaypointsSelect.doIt(profileRenderer.getMtRoute(), touched);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Constructs altitude profile chart for specific route.
	 * 
	 * @param mobiRoute
	 */
	public void update(final MTRoute mobiRoute) {
		if (profileSeries != null) {
			xyPlot.removeSeries(profileSeries);
		}
		if (profileRenderer == null) {
			profileRenderer = new MTRouteAltituideProfileRenderer(xyPlot, mobiTripContext, context);
		}
		// The route is set even when it is null or empty, so the renderer stops using the old
		// route before the early return below.
		profileRenderer.updateMtRoute(mobiRoute);
		xyPlot.removeMarkers();
		if (mobiRoute == null || mobiRoute.getAllRouteWayPoints().size() == 0) {
			return;
		}
		int height = 0;
		customtTitle.setImageDrawable(IconsManager.getInstance(context).getRouteMainDrawable(mobiRoute));
		customtTitle.setText(mobiRoute.getTitle());
		customtTitle.setDescription(context.getString(R.string.route_altitude_profile));
		List<Integer> altitude = new ArrayList<Integer>();
		List<Integer> distance = new ArrayList<Integer>();
		int overallDistance = 0;
		MTRouteWayPoint prevPoint = null;
		int maxHeight = 0;
		int minHeight = 0;
		// Null way points are skipped without resetting prevPoint, so each distance is measured
		// between consecutive non-null points.
		for (MTRouteWayPoint point : mobiRoute.getAllRouteWayPoints()) {
			if (point == null) {
				continue;
			}
			height = point.getHeight();
			altitude.add(height);
			if (prevPoint != null) {
				// Each segment length is truncated to int before it is summed, so distance holds
				// cumulative values starting at 0. Segments of 120.7 and 80.4 give 0, 120, 200.
				int x = (int) MapUtils.getDisntace(point.getPosition(), prevPoint.getPosition());
				overallDistance += x;
				if (point.getHeight() > maxHeight) {
					maxHeight = point.getHeight();
				}
				if (point.getHeight() < minHeight) {
					minHeight = point.getHeight();
				}
			} else {
				maxHeight = point.getHeight();
				minHeight = point.getHeight();
			}
			distance.add(overallDistance);
			prevPoint = point;

		}
		profileSeries = new SimpleXYSeries(distance, altitude, "");
		LineAndPointFormatter lineAndPointFormatter = getCustomFormatter(mobiRoute);
		xyPlot.addSeries(profileSeries, lineAndPointFormatter);
	}

	private LineAndPointFormatter getCustomFormatter(final MTRoute mobiRoute) {
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// OR-ing in 0xFF000000 forces full alpha, so a colour stored without alpha, such as
		// 0x00FF0000, still draws opaque as 0xFFFF0000.
		linePaint.setColor(mobiRoute.getColor() | 0xFF000000);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		LineAndPointFormatter formatter = new LineAndPointFormatter() {
			@Override
			public Class<? extends SeriesRenderer> getRendererClass() {
				return MTRouteAltituideProfileRenderer.class;
			}

			@Override
			public SeriesRenderer getRendererInstance(XYPlot plot) {
				// update creates the renderer before it adds the series, so this normally returns
				// the shared instance. The fallback also binds the new renderer to this route.
				if (profileRenderer == null) {
					profileRenderer = new MTRouteAltituideProfileRenderer(plot, mobiTripContext, context);
					profileRenderer.updateMtRoute(mobiRoute);
				}

				return profileRenderer;
			}
		};
		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(null);
		// The vertex paint must be non-null for the renderer to draw way point icons.
		formatter.setVertexPaint(linePaint);
		return formatter;
	}

	/**
	 * Shows dialog.
	 */
	public void show() {
		dialog.show();
	}

	/**
	 * Disposes dialog.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Hides dialog without disposing.
	 */
	public void hide() {
		dialog.hide();
	}
}
