/*
 * Draws a small circular radar of AR markers onto a caller-supplied canvas, centred at (RADIUS +
 * PAD_X, RADIUS + PAD_Y) = (50, 50). draw() paints the filled disc, then the marker dots, the
 * field-of-view lines and border, the bearing and range labels, and finally a loading icon while
 * setPointsLodaingProgress(true) is in effect. The radar's range comes from the distance of the
 * current ArMode in MobiTripContext, and the heading comes from PitchAzimuthCalculator. The marker
 * set is shared with its owner and is read under its own lock.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.Set;

public class ArRadar {
	public static final int RADIUS = 48;
	public static final int PAD_X = 2;
	public static final int PAD_Y = 2;
	/**
	 * Drawing uses a -90° base rotation, and the labels and loading icon undo it with +90° so they
	 * read upright in this landscape layout.
	 */
	public static final int ROTATION = -90;

	private static final int TEXT_SIZE = 12;
	private static final int TEXT_COLOR = Color.rgb(255, 255, 255);

	private Paint circlePaint;
	private Paint poinPaint;
	private Paint linePaint;
	private Paint centralPaint;
	private Paint bordersPaint;
	private Set<FullPlaceMarker> markers;
	private Paint textPaint;
	private Bitmap refreshPointsBitmap;
	private MobiTripContext mobiTripContext;
	private boolean pointsLoading = false;
	/**
	 * The full view angle in degrees, drawn as two lines at ±angle/2 from the radar's horizontal
	 * axis.
	 */
	private double viewAngle = 45.0;

	public ArRadar(Set<FullPlaceMarker> markers,
			MobiTripContext mobiTripContext, Context context) {
		this.mobiTripContext = mobiTripContext;
		this.markers = markers;

		circlePaint = new Paint();
		circlePaint.setColor(ARProvider.MAIN_ALPHA_COLOR);
		circlePaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(ARProvider.MAIN_COLOR);
		linePaint.setStrokeWidth(2);
		linePaint.setAntiAlias(true);

		bordersPaint = new Paint();
		bordersPaint.setColor(ARProvider.MAIN_COLOR);
		bordersPaint.setStyle(Paint.Style.STROKE);
		bordersPaint.setStrokeWidth(2);
		bordersPaint.setAntiAlias(true);

		centralPaint = new Paint();
		centralPaint.setColor(ARProvider.MAIN_COLOR);
		centralPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		centralPaint.setAntiAlias(true);

		poinPaint = new Paint();

		textPaint = new Paint();
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setStyle(Paint.Style.STROKE);

		refreshPointsBitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.refreshpoints)).getBitmap();

	}

	public void setViewAngle(double angle) {
		viewAngle = angle;
	}

	public void draw(Canvas canvas) {
		/**
		 * Draw edges and basic circle
		 */
		canvas.drawCircle(RADIUS + PAD_X, RADIUS + PAD_Y, RADIUS, circlePaint);

		drawRadarPoints(canvas);
		drawRadarLinies(canvas);
		drawRadarText(canvas);

		// The loading icon is centred on the radar and drawn last, so it covers the dots and
		// lines.
		if (pointsLoading) {
			canvas.save();
			canvas.rotate(-ROTATION, RADIUS + PAD_X, RADIUS + PAD_Y);
			canvas.drawBitmap(refreshPointsBitmap,
					RADIUS + PAD_X - refreshPointsBitmap.getWidth() / 2, RADIUS + PAD_Y
							- refreshPointsBitmap.getHeight() / 2, circlePaint);
			canvas.restore();
		}

	}

	/**
	 * One buffer is reused for every marker, so drawing does not allocate per point; this also
	 * means only one draw can run at a time.
	 */
	private final float locationArray[] = new float[3];

	private void drawRadarPoints(Canvas canvas) {

		// Meters per pixel. For example, SQUARE gives 300 / 48 = 6.25, so a marker 150 m along x
		// lands 24 px from the centre.
		float rangeScale = mobiTripContext.getArMode().getDistance()
				/ (float) RADIUS;
		// Iterates while holding the set's monitor; code that changes the set needs to lock the
		// same object so it cannot change in the middle of a draw.
		synchronized (markers) {
			// Iterate through all of the markers
			for (Marker pm : markers) {
				// Reads x and z from the marker's relative location (indices 0 and 2), so the dot
				// is placed on the ground plane and height is ignored.
				pm.getLocation().get(locationArray);
				float x = (locationArray[0] / rangeScale);
				float y = (locationArray[2] / rangeScale);

				// Markers at or beyond the radius, for example 300 m or more in SQUARE mode, are
				// skipped.
				if (x * x + y * y < RADIUS * RADIUS) {
					canvas.save();
					// Rotates by the base angle minus the current azimuth, so dots turn with the
					// heading; the rotation is restored after each dot.
					canvas.rotate((ROTATION - PitchAzimuthCalculator
							.getAzimuth()) % 360, RADIUS + PAD_X, RADIUS + PAD_Y);

					poinPaint.setColor(pm.getColor());
					canvas.drawCircle(PAD_X + RADIUS + x - 1, PAD_Y + RADIUS
							+ y - 1, 1, poinPaint);
					canvas.restore();
				}
			}
		}
	}

	private void drawRadarLinies(Canvas canvas) {

		/**
		 * Do the correspondent rotation in order to show the radar line
		 */

		canvas.save();
		// With the default 45° the two lines sit at +22.5° and -22.5°, each running from the
		// centre out to the rim.
		canvas.rotate((float) (viewAngle / 2.0), RADIUS + PAD_X, RADIUS + PAD_Y);
		canvas.drawLine(RADIUS + PAD_X, RADIUS + PAD_Y, RADIUS * 2 + PAD_X,
				RADIUS + PAD_Y, linePaint);
		canvas.restore();

		canvas.save();
		canvas.rotate(-(float) (viewAngle / 2.0), RADIUS + PAD_X, RADIUS
				+ PAD_Y);
		canvas.drawLine(RADIUS + PAD_X, RADIUS + PAD_Y, RADIUS * 2 + PAD_X,
				RADIUS + PAD_Y, linePaint);
		canvas.restore();
		/**
		 * Draw main center point
		 */
		canvas.drawCircle(RADIUS + PAD_X, RADIUS + PAD_Y, 2, centralPaint);
		// The border is stroked after the lines, so the rim is drawn over their outer ends.
		canvas.drawCircle(RADIUS + PAD_X, RADIUS + PAD_Y, RADIUS, bordersPaint);

	}

	public void setPointsLodaingProgress(boolean working) {
		pointsLoading = working;
	}

	private void drawRadarText(Canvas canvas) {
		// Adds 180 to the azimuth and keeps the result below 360; each 22.5° sector maps to a
		// label, so 100° gives sector 4, "E", and 350° gives 15, "N". A value outside sectors 0–15
		// leaves the label empty.
		float currentBearing = (PitchAzimuthCalculator.getAzimuth() + 180) % 360;
		String directionLabel = "";
		int bearingAsNumber = (int) (currentBearing / 22.5f);
		switch (bearingAsNumber) {

		case 15:
		case 0:
			directionLabel = "N";
			break;
		case 1:
		case 2:
			directionLabel = "NE";
			break;
		case 3:
		case 4:
			directionLabel = "E";
			break;
		case 5:
		case 6:
			directionLabel = "SE";
			break;
		case 7:
		case 8:
			directionLabel = "S";
			break;
		case 9:
		case 10:
			directionLabel = "SW";
			break;
		case 11:
		case 12:
			directionLabel = "W";
			break;
		case 13:
		case 14:
			directionLabel = "NW";
			break;
		}

		String bearingStr = (int) currentBearing + "° " + directionLabel;
		// Pads on the left to 7 characters, so "5° N" becomes "   5° N" and the text keeps its
		// right edge as the number grows.
		while (bearingStr.length() < 7) {
			bearingStr = " " + bearingStr;
		}

		canvas.save();
		// Rotates about the canvas origin rather than the radar centre, so the negative
		// coordinates below are in the rotated frame and place the text beside the circle.
		canvas.rotate(-ROTATION);
		canvas.drawText(bearingStr, RADIUS - 10, 0 - RADIUS * 2 - 5, textPaint);
		canvas.drawText(
				AppUtils.getDistanceString(mobiTripContext.getArMode()
						.getDistance()), RADIUS * 2 + 7, -(RADIUS
						- 2), textPaint);

		canvas.restore();
	}

}
