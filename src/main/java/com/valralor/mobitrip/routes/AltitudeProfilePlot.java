/*
 * Draws one series with distance on x and altitude on y (judging by its label formatters) and lets
 * the user pan the visible window with one finger and pinch-zoom it with two. addSeries records
 * the series' full x and y extents and opens the window on them. onTouch turns gestures into
 * scroll or zoom, which move the window fields. fixBoundariesUpdateDescriptions then clamps the
 * window to the extents and rebuilds bounds, tick steps, labels and markers before redraw. Touch
 * handling relies on the extents set by addSeries, which the series null check in onTouch guards.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.YPositionMetric;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;
import com.valralor.mobitrip.utils.AppUtils;

import java.text.DecimalFormat;

public class AltitudeProfilePlot extends XYPlot implements View.OnTouchListener {
	
	private XYSeries series;
	/**
	 * Dead zone in pixels: a drag offset or finger spacing must exceed 5 before it counts as
	 * movement.
	 */
	private static final float SENSTIVE_VALUE = 5f;
	private static final int NUMBER_OF_X_TICKETS = 6;
	private static final int NUMBER_OF_Y_TICKETS = 6;
	/**
	 * Candidate tick spacings in ascending order; the first one larger than a sixth of the visible
	 * span is used, and 5000 is the fallback.
	 */
	private int[] ranges = new int[]{50, 75, 100, 150, 200, 250, 300, 400, 500, 1000, 1500, 2000, 2500, 3000, 4000, 5000};
	/**
	 * Full extents of the current series, found once in addSeries; the window is never allowed
	 * past them.
	 */
	private Number minXSeriesValue;
	private Number maxXSeriesValue;
	/**
	 * Visible window bounds, moved by scroll and zoom and clamped by
	 * fixBoundariesUpdateDescriptions.
	 */
	private Number newMinX;
	private Number newMaxX;
	private Number minYSeriesValue;
	private Number maxYSeriesValue;
	private Number newMinY;
	private Number newMaxY;

	public AltitudeProfilePlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AltitudeProfilePlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AltitudeProfilePlot(Context context, String title) {
		super(context, title);
		init();
	}

	/**
	 * Registers the plot as its own touch listener and builds the white, bold, anti-aliased paints
	 * used for the value markers.
	 */
	private void init() {
		setOnTouchListener(this);
		yMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		yMarkPaint.setColor(Color.WHITE);
		yMarkPaint.setStrokeWidth(1.5f);
		yMarkPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		xMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xMarkPaint.setColor(Color.WHITE);
		xMarkPaint.setStrokeWidth(1.5f);
		xMarkPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	public synchronized void removeSeries(XYSeries series) {
		super.removeSeries(series);
	}

	@Override
	public boolean addSeries(XYSeries series, XYSeriesFormatter formatter) {
		// Null or empty series are rejected, so the extent fields below are always filled when a
		// series is held.
		if (series == null || series.size() == 0) {
			return false;
		}
		// The plot holds only one series at a time, so the previous one is removed first.
		if (this.series != null) {
			removeSeries(this.series);
		}
		minXSeriesValue = null;
		maxXSeriesValue = null;
		minYSeriesValue = null;
		maxYSeriesValue = null;
		newMinX = null;
		newMaxX = null;
		newMaxY = null;
		newMinY = null;
		this.series = series;
		// One pass finds all four extents, comparing the Number values as doubles.
		for (int i = 0; i < series.size(); i++) {
			if (minXSeriesValue == null || minXSeriesValue.doubleValue() > series.getX(i).doubleValue()) {
				minXSeriesValue = series.getX(i);
			}
			if (maxXSeriesValue == null || maxXSeriesValue.doubleValue() < series.getX(i).doubleValue()) {
				maxXSeriesValue = series.getX(i);
			}
			if (minYSeriesValue == null || minYSeriesValue.doubleValue() > series.getY(i).doubleValue()) {
				minYSeriesValue = series.getY(i);
			}
			if (maxYSeriesValue == null || maxYSeriesValue.doubleValue() < series.getY(i).doubleValue()) {
				maxYSeriesValue = series.getY(i);
			}
		}
		// The window starts out showing the whole series.
		newMinX = minXSeriesValue;
		newMaxX = maxXSeriesValue;
		newMinY = minYSeriesValue;
		newMaxY = maxYSeriesValue;
		boolean ret = super.addSeries(series, formatter);
		if (ret) {
			fixBoundariesUpdateDescriptions();
		}
		return ret;
	}
	
	/**
	 * Gesture state: NONE between gestures, ONE_FINGER_DRAG pans, TWO_FINGERS_DRAG zooms.
	 */
	private int mode = NONE;
	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;
	private PointF firstFinger;
	private float distBetweenFingers;
	/**
	 * Time of the last pinch step; one-finger drags within TWO_FINGER_DELAY (500 ms) of it are
	 * ignored, so lifting one finger after a pinch does not make the window jump.
	 */
	private long lastDoubleFingerTimeTouch = 0;
	private static final int TWO_FINGER_DELAY = 500;
	private float lastScrollingX;
	private float lastScrollingY;
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Without a series there is no window to move.
		if (series == null) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Reference point for panning, replaced each time a pan step is applied.
			firstFinger = new PointF(event.getX(), event.getY());
			mode = ONE_FINGER_DRAG;
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			distBetweenFingers = distance(event);
			// Pinch mode starts only if the two fingers are more than 5 pixels apart.
			if (distBetweenFingers > SENSTIVE_VALUE || distBetweenFingers < -SENSTIVE_VALUE) {
				mode = TWO_FINGERS_DRAG;
			}
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// With one finger left the gesture goes back to panning, still held off by the delay
			// check below.
			mode = ONE_FINGER_DRAG;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG) {
				if (System.currentTimeMillis() - lastDoubleFingerTimeTouch < TWO_FINGER_DELAY) {
					break;
				}
				// Refreshes the plot's calculated bounds so that scroll and zoom read the current
				// window through getCalculatedMinX and the like.
				calculateMinMaxVals();
				// The deltas are old minus new, so dragging left gives a positive x and moves the
				// window toward larger x; the y delta is negated at the call below because screen
				// y grows downward. The reference point moves only when the view scrolls, so
				// small moves add up.
				lastScrollingX = firstFinger.x - event.getX();
				lastScrollingY = firstFinger.y - event.getY();
				if (lastScrollingX > SENSTIVE_VALUE || lastScrollingX < -SENSTIVE_VALUE 
						|| lastScrollingY > SENSTIVE_VALUE || lastScrollingY < -SENSTIVE_VALUE) {
					firstFinger = new PointF(event.getX(), event.getY());
					scroll(lastScrollingX, -lastScrollingY);
					fixBoundariesUpdateDescriptions();
					redraw();
				}
			} else if (mode == TWO_FINGERS_DRAG) {
				lastDoubleFingerTimeTouch = System.currentTimeMillis();
				calculateMinMaxVals();
				float oldDist = distBetweenFingers;
				float newDist = distance(event);
				if (oldDist > 0 && newDist < 0 || oldDist < 0 && newDist > 0) {
					break;
				}
				distBetweenFingers = newDist;
				// The ratio is old over new spacing, so spreading the fingers from 200 to 250
				// pixels gives 0.8 and shrinks the window, which zooms in.
				zoom(oldDist / distBetweenFingers);
				fixBoundariesUpdateDescriptions();
				redraw();
			}
			return true;
		default:
			// Any other action, such as the last finger lifting, ends the gesture and reapplies
			// the clamped window.
			mode = NONE;
			fixBoundariesUpdateDescriptions();
			break;
		}
		return false;
	}

	/**
	 * Converts a pixel delta into data units from the current span per pixel and shifts the window
	 * by that amount without changing its width. Example: a 2000-unit span on a 1000-pixel-wide
	 * view gives 2 units per pixel, so a 10-pixel pan moves the window by 20.
	 */
	private void scroll(float panX, float panY) {
		float calculatedMinX = getCalculatedMinX().floatValue();
		float calculatedMaxX = getCalculatedMaxX().floatValue();
		float domainSpanX = calculatedMaxX - calculatedMinX;
		float stepX = domainSpanX / getWidth();
		
		float offsetX = panX * stepX;
		
		float calculatedMinY = getCalculatedMinY().floatValue();
		float calculatedMaxY = getCalculatedMaxY().floatValue();
		float domainSpanY = calculatedMaxY - calculatedMinY;
		float stepY = domainSpanY / getHeight();
		
		float offsetY = panY * stepY;
		
		
		if (offsetX > 0) {
			if (newMaxX.doubleValue()  + (offsetX) <= maxXSeriesValue.doubleValue()) {
				newMinX = newMinX.doubleValue() + (offsetX);
				newMaxX = newMaxX.doubleValue() + (offsetX);
			} else {
				// If the full offset would pass the series maximum, the window moves only as far
				// as the maximum; if it is already there, nothing changes.
				if (newMaxX.doubleValue() < maxXSeriesValue.doubleValue()) {
					newMinX = newMinX.doubleValue() + (maxXSeriesValue.doubleValue() - newMaxX.doubleValue());
					newMaxX = maxXSeriesValue.doubleValue();
				}
			}
		}
		if (offsetX < 0) {
			if (newMinX.doubleValue() + (offsetX) >= minXSeriesValue.doubleValue()) {
				newMinX = newMinX.doubleValue() + (offsetX);
				newMaxX = newMaxX.doubleValue() + (offsetX);
			} else {
				// Same clamp on the low side: the window's width is kept and its minimum lands on
				// the series minimum.
				if (newMinX.doubleValue() > minXSeriesValue.doubleValue()) {
					newMaxX = newMaxX.doubleValue() - (newMinX.doubleValue() - minXSeriesValue.doubleValue());
					newMinX = minXSeriesValue.doubleValue();
				}
			}
		}
		
		if (offsetY > 0) {
			if (newMaxY.doubleValue()  + (offsetY) <= maxYSeriesValue.doubleValue()) {
				newMinY = newMinY.doubleValue() + (offsetY);
				newMaxY = newMaxY.doubleValue() + (offsetY);
			} else {
				if (newMaxY.doubleValue() < maxYSeriesValue.doubleValue()) {
					newMinY = newMinY.doubleValue() + (maxYSeriesValue.doubleValue() - newMaxY.doubleValue());
					newMaxY = maxYSeriesValue.doubleValue();
				}
			}
		}
		if (offsetY < 0) {
			if (newMinY.doubleValue() + (offsetY) >= minYSeriesValue.doubleValue()) {
				newMinY = newMinY.doubleValue() + (offsetY);
				newMaxY = newMaxY.doubleValue() + (offsetY);
			} else {
				if (newMinY.doubleValue() > minYSeriesValue.doubleValue()) {
					newMaxY = newMaxY.doubleValue() - (newMinY.doubleValue() - minYSeriesValue.doubleValue());
					newMinY = minYSeriesValue.doubleValue();
				}
			}
		}
	}

	/**
	 * Straight-line pixel distance between the first two pointers, so it is never negative.
	 */
	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(Math.pow(y, 2) + Math.pow(x, 2));
	}

	/**
	 * Rescales the current window around its own midpoint by the given factor, on both axes at
	 * once. Example: span 1000 centred on 500 with scale 0.8 becomes 100 to 900.
	 */
	private void zoom(float scale) {
		if (Float.isInfinite(scale) || Float.isNaN(scale)) {
			return;
		}
		// Infinite, NaN or near-zero factors would collapse or blow up the window, so they leave
		// it unchanged.
		if (scale > -0.001 && scale < 0.001) {
			return;
		}
		float calculatedMinX = getCalculatedMinX().floatValue();
		float calculatedMaxX = getCalculatedMaxX().floatValue();
		float domainSpanX = calculatedMaxX - calculatedMinX;

		float domainMidPointX = calculatedMaxX - domainSpanX / 2.0f;

		float offsetX = (domainSpanX * scale) / 2.0f;
		newMinX = domainMidPointX - offsetX;
		newMaxX = domainMidPointX + offsetX;
		
		float calculatedMinY = getCalculatedMinY().floatValue();
		float calculatedMaxY = getCalculatedMaxY().floatValue();
		float domainSpanY = calculatedMaxY - calculatedMinY;

		float domainMidPointY = calculatedMaxY - domainSpanY / 2.0f;

		float offsetY = (domainSpanY * scale) / 2.0f;
		newMinY = domainMidPointY - offsetY;
		newMaxY = domainMidPointY + offsetY;
	}


	/**
	 * Clamps the window to the series extents, then rebuilds the axes for it; called after every
	 * window change.
	 */
	private void fixBoundariesUpdateDescriptions() {
		if (newMinX.floatValue() < minXSeriesValue.floatValue()) {
			newMinX = minXSeriesValue;
		}
		if (newMaxX.floatValue() > maxXSeriesValue.floatValue()) {
			newMaxX = maxXSeriesValue;
		}
		if (newMinY.floatValue() < minYSeriesValue.floatValue()) {
			newMinY = minYSeriesValue;
		}
		if (newMaxY.floatValue() > maxYSeriesValue.floatValue()) {
			newMaxY = maxYSeriesValue;
		}
		// Markers are removed first so that each rebuild does not stack new ones on the old ones.
		removeMarkers();
		// The plot keeps the exact bounds; their whole numbers place the ticks and labels.
		setUpDomain(newMinX.intValue(), newMaxX.intValue());
		setUpRange(newMinY.intValue(), newMaxY.intValue());
		
	}
	private void setUpDomain(int minDistance, int maxDistance) {
		int distance = maxDistance - minDistance;

		// Example: a span of 3000 gives a step of 500, and since the search needs a strictly
		// larger entry, the tick step becomes 1000.
		int step = distance / NUMBER_OF_X_TICKETS;
		// search the appropriate range
		int tickStep = ranges[ranges.length - 1];
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] > step) {
				tickStep = ranges[i];
				break;
			}
		}
		
		int i = (minDistance / tickStep) * tickStep;
		setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
		// write description
		setDomainStep(XYStepMode.INCREMENT_BY_VAL, tickStep);
		// remove unnecessary decimal places
		setDomainValueFormat(new DecimalFormat("#"));
		// The distance marker sits at the right edge of the window, with its label placed relative
		// to the plot's vertical centre.
		YPositionMetric yPositionMetric = new YPositionMetric(0, YLayoutStyle.ABSOLUTE_FROM_CENTER);
		XValueMarker xMarker = new XValueMarker(maxDistance, AppUtils.getDistanceString(maxDistance),
				yPositionMetric, xMarkPaint, xMarkPaint);
		addMarker(xMarker);
	}
	
	private Paint yMarkPaint;
	private Paint xMarkPaint;
	
	private void setUpRange(int min, int max) {
		int distance = max - min;

		int step = distance / NUMBER_OF_Y_TICKETS;
		// search the appropriate range
		int tickStep = ranges[ranges.length - 1];
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] > step) {
				tickStep = ranges[i];
				break;
			}
		}
		
		// i becomes the largest multiple of tickStep below min (or 0), e.g. 100 for min 120 with
		// step 50.
		int i = 0;
		while(i + tickStep < min) {
			i+= tickStep;
		}
		// maxVal becomes the smallest multiple of tickStep from 0 that is at least max.
		int maxVal = 0;
		for (; maxVal < max; maxVal+= tickStep) {
			
		}
		// Fewer than two ticks would fit, so the step is halved. Example: min 110, max 140 gives
		// step 50, i 100, maxVal 150, one interval, so 25 is used.
		if((maxVal - i)/ tickStep < 2) {
			tickStep = tickStep / 2;
		}
		setRangeBoundaries(newMinY, newMaxY, BoundaryMode.FIXED);
		// write description
		setRangeStep(XYStepMode.INCREMENT_BY_VAL, tickStep);
		setRangeValueFormat(new DecimalFormat("#"));
		
		// Measures the top tick label with and without its unit text: the plain width shifts the
		// range labels left by that amount plus 7 pixels, and the full width centres the marker
		// labels.
		Rect rectLong = new Rect();
		String longMaxString = AppUtils.getAltitiudeStringInMeters(maxVal);
		Rect rectShort = new Rect();
		String shortMaxString = Integer.valueOf(maxVal).toString();
		getGraphWidget().getRangeLabelPaint().getTextBounds(longMaxString, 0, longMaxString.length(), rectLong);
		getGraphWidget().getRangeLabelPaint().getTextBounds(shortMaxString, 0, shortMaxString.length(), rectShort);
		getGraphWidget().setRangeLabelHorizontalOffset(-rectShort.width() - 7);
		XPositionMetric xPositionMetric = new XPositionMetric(-rectLong.width() / 2, XLayoutStyle.ABSOLUTE_FROM_CENTER);
		
		// Max and min altitude markers appear only when the window reaches the series' extreme,
		// compared as whole numbers.
		if (max == maxYSeriesValue.intValue())  {
			YValueMarker yMarkerMax = new YValueMarker(max, AppUtils.getAltitiudeStringInMeters(max), 
					xPositionMetric, yMarkPaint, yMarkPaint);
			addMarker(yMarkerMax);
		}
		if (min == minYSeriesValue.intValue()) {
			YValueMarker yMarkerMin = new YValueMarker(min, AppUtils.getAltitiudeStringInMeters(min), 
					xPositionMetric, yMarkPaint, yMarkPaint);
			addMarker(yMarkerMin);
		}
	}
}
