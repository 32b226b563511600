package com.valralor.mobitrip.location;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valralor.mobitrip.R;

/**
 * State of the GPS fix, with the text and colour that show it.
 */
public enum LocationStatus {
	/**
	 * Fix from enough satellites.
	 */
	ACTIVE(R.string.gps_status_active, Color.rgb(0, 170, 0)),
	/**
	 * Fix from too few satellites for a good position.
	 */
	SEARCHING(R.string.gps_status_searching, Color.rgb(230, 170, 0)),
	/**
	 * GPS is on but no satellite is used.
	 */
	NO_SIGNAL(R.string.no_gps_signal, Color.rgb(200, 0, 0)),
	/**
	 * GPS provider off, or GPS switched off in the application.
	 */
	NO_SERVICE(R.string.gps_status_no_service, Color.GRAY);

	/**
	 * Alpha of the accuracy circle's fill.
	 */
	private static final int ACCURACY_ALPHA = 60;

	private final int statusStringId;
	private final int color;

	private LocationStatus(int statusStringId, int color) {
		this.statusStringId = statusStringId;
		this.color = color;
	}

	public int getStatusStringId() {
		return statusStringId;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Draws the location at x, y in this status' colour: a translucent accuracy circle of radius
	 * accuracyRadius, and over it a point a third of pointSize across in radius, outlined in white.
	 */
	public void drawOnCanvas(float x, float y, float accuracyRadius, long pointSize, Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// setColor also sets the alpha from the colour, so the accuracy disc's alpha must be set
		// after it.
		paint.setAlpha(ACCURACY_ALPHA);
		canvas.drawCircle(x, y, accuracyRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		// The accuracy outline is drawn opaque, and alpha stays 255 so the point below is opaque
		// too.
		paint.setAlpha(255);
		canvas.drawCircle(x, y, accuracyRadius, paint);

		// Example: pointSize 12 gives a point of radius 4.
		float pointRadius = pointSize / 3f;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, pointRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width is set only now, so the accuracy outline above keeps the default
		// hairline.
		paint.setStrokeWidth(2);
		// White comes after the filled point, so only the point's outline is white.
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, y, pointRadius, paint);
	}

	/**
	 * A status counts as active while it comes with a current fix: ACTIVE or SEARCHING. Null is
	 * not active.
	 */
	public static boolean isActive(LocationStatus status) {
		return status == ACTIVE || status == SEARCHING;
	}
}
