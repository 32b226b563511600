/*
 * Wraps a place as an augmented-reality marker that draws its own bitmap. The constructor hands
 * the place's label, coordinates and altitude to Marker with a zero size. The size is set later
 * from the bitmap in drawIcon. Equality, hash and text form come from the wrapped place.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.MapPlacemark;
import com.valralor.mobitrip.preferences.MobiTripContext;

public class FullPlaceMarker extends Marker{
	private static Paint bitmapPaint = new Paint();
	private MTPlace place;
	private Context context = null;
	private boolean touched;
	private MobiTripContext mobiTripContext;
	static {
		   bitmapPaint.setAntiAlias(true);
		   bitmapPaint.setColor(Color.BLUE);
		   bitmapPaint.setStyle(Style.STROKE);
	}
	
	public FullPlaceMarker(MTPlace place, MobiTripContext mobiTripContext, Context context) {
		// Width and height start at 0, so until the first drawIcon the in-view test in Marker
		// treats this marker as a single point.
		super(place.getLabel(), place.getWgsLocation().getLat(),place.getWgsLocation().getLon(), place.getAltitiude(), 0, 0);
		this.place = place;
		this.context = context;
		this.mobiTripContext = mobiTripContext;
	}
	
	public int getId() {
		return this.place.getId();
	}

	public MTPlace getFullPlace() {
		return this.place;
	}
	
	public void setTouched(boolean hide) {
		this.touched = hide;		
	}
	
	public boolean isTouched() {
		return touched;
	}

	@Override
	public void drawIcon(Canvas canvas) {	
		// The bitmap is looked up again on every draw, with the current distance truncated to
		// whole meters.
		Bitmap bitamp = MapPlacemark.getArBitamp(this.place, (int) getDistance(), mobiTripContext, context);		
		symbolXyzRelativeToCameraView.get(symbolArray);
		// Records the bitmap size so that Marker.updateView tests the real icon box on the next
		// update.
		setSize(bitamp.getWidth(),bitamp.getHeight());
		float bearing = 90;
		float x = symbolArray[0];
		float y = symbolArray[1];
		// save and restore keep the rotation below from affecting the next marker drawn on the
		// same canvas.
		canvas.save();
		canvas.rotate(bearing, x, y);
		// Subtracting half the size centers the bitmap on the projected point; a 32x48 bitmap at
		// (100,200) is drawn from (84,176).
		canvas.drawBitmap(bitamp,x - (bitamp.getWidth() / 2),y - (bitamp.getHeight() / 2), bitmapPaint);
		canvas.restore();
	}
	
	@Override
	public synchronized boolean equals(Object marker) {
		if(marker instanceof FullPlaceMarker) {
			// Two markers are equal when their places are equal, not by Marker's name comparison.
			return this.place.equals(((FullPlaceMarker)marker).place);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.place.getId();
	}
	
	@Override
	public String toString() {
		return this.place.toString();
	}
}
