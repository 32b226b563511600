/*
 * Draws a square compass: a GPS needle and a magnetic needle, each turned by its azimuth from
 * MobiTripContext, a filled centre dot, and a ring of tick marks labelled N, E, S and W. onMeasure
 * keeps the view square, and onDraw reads every azimuth and mode from the context on each pass, so
 * the picture changes only when something invalidates the view. Direction mode picks which needle
 * is drawn last and so lies on top, and map mode decides whether the cardinal ring rotates.
 */
package com.valralor.mobitrip.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.valralor.mobitrip.preferences.DirectionMode;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MobiTripContext;

public class CompassView extends View {
		
		private Paint circlePaint;
		private Paint centerPaint;
		private String northString;
		private String eastString;
		private String southString;
		private String westString;
		private Paint textPaint;
		private int textHeight;
		private Paint markerPaint;
		private Paint southRosePaint;
		private Paint northRosePaint;
		private Paint gpsSouthRosePaint;
		private Paint gpsNorthRosePaint;
		private MobiTripContext mobiTripContexT;

		public CompassView(MobiTripContext mobiTripContexT, Context context) {
			super(context);
			initCompassView(mobiTripContexT);
		}

		
		protected void initCompassView(MobiTripContext mobiTripContex) {
			mobiTripContexT = mobiTripContex;
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setColor(Color.BLACK);
			circlePaint.setStyle(Paint.Style.STROKE);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(Color.BLACK);
			centerPaint.setStyle(Paint.Style.FILL);

			northString = "N";
			eastString = "E";
			southString = "S";
			westString = "W";

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.BLACK);
			// The measured width of "yY" serves as the text line height used to place the cardinal
			// labels.
			textHeight = (int) textPaint.measureText("yY");

			markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			markerPaint.setColor(Color.BLACK);
			
			southRosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			southRosePaint.setColor(Color.rgb(3, 189, 251));
			southRosePaint.setStyle(Paint.Style.FILL);
			
			northRosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			northRosePaint.setColor(Color.rgb(248, 65, 5));
			northRosePaint.setStyle(Paint.Style.FILL);
			
			gpsSouthRosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			gpsSouthRosePaint.setColor(Color.LTGRAY);
			gpsSouthRosePaint.setStyle(Paint.Style.FILL);
			
			gpsNorthRosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			gpsNorthRosePaint.setColor(Color.DKGRAY);
			gpsNorthRosePaint.setStyle(Paint.Style.FILL);
			
			
		}

		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = measure(widthMeasureSpec);
			int h = measure(heightMeasureSpec);

			// Keeps the view square by taking the smaller side: bounds of 300 by 500 measure as
			// 300 by 300, and an unspecified dimension counts as 200.
			int d = Math.min(w, h);
			setMeasuredDimension(d, d);
		}

		private int measure(int measureSpec) {
			int result = 0;

			// Decode the measurement specifications.
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);
			if (specMode == MeasureSpec.UNSPECIFIED) {
				// Return a default size of 200 if no bounds are specified.
				result = 200;
			} else {
				// As you want to fill the available space
				// always return the full available bounds.
				result = specSize;
			}
			return result;
		}
		
		private void drawGpsRose(int px, int py, Canvas canvas){
			// The needle is drawn only when the azimuth is present and not negative.
			if(mobiTripContexT.getGpsAzimuth() != null && !(mobiTripContexT.getGpsAzimuth() < 0)){
				canvas.save();
				// Canvas rotation is clockwise for positive degrees, so negating turns the needle
				// counter-clockwise: an azimuth of 90 points its north tip at the left edge.
				canvas.rotate(-mobiTripContexT.getGpsAzimuth(), px, py);
			
				// Each needle is two triangles sharing the centre line, reaching radius from the
				// centre with half-width radius / 5; in a 200 px view radius is 98 and the
				// half-width 19 after integer division.
				int radius = Math.min(px, py) - 2;
				Path gpsSouthRosePath = new Path();
				gpsSouthRosePath.moveTo(px, py + radius);
				gpsSouthRosePath.lineTo(px - radius / 5, py);
				gpsSouthRosePath.lineTo(px + radius / 5, py);
				gpsSouthRosePath.lineTo(px, py + radius);
				gpsSouthRosePath.close();
				canvas.drawPath(gpsSouthRosePath, gpsSouthRosePaint);
				
				Path gpsNorthRosePath = new Path();
				gpsNorthRosePath.moveTo(px, py - radius);
				gpsNorthRosePath.lineTo(px - radius / 5, py);
				gpsNorthRosePath.lineTo(px + radius / 5, py);
				gpsNorthRosePath.lineTo(px, py - radius);
				gpsNorthRosePath.close();
				canvas.drawPath(gpsNorthRosePath, gpsNorthRosePaint);
				// Restoring drops the rotation so the next needle starts from an upright canvas.
				canvas.restore();
				
			}
		}
		
		
		private void drawMagneticRose(int px, int py, Canvas canvas){
			if(mobiTripContexT.getCompassAzimuth() != null && !(mobiTripContexT.getCompassAzimuth() < 0)){
				canvas.save();
				canvas.rotate(-mobiTripContexT.getCompassAzimuth(), px, py);
				int radius = Math.min(px, py) - 2;
				
				Path southRosePath = new Path();
				southRosePath.moveTo(px, py + radius);
				southRosePath.lineTo(px - radius / 5, py);
				southRosePath.lineTo(px + radius / 5, py);
				southRosePath.lineTo(px, py + radius);
				southRosePath.close();
				canvas.drawPath(southRosePath, southRosePaint);
				
				Path northRosePath = new Path();
				northRosePath.moveTo(px, py - radius);
				northRosePath.lineTo(px - radius / 5, py);
				northRosePath.lineTo(px + radius / 5, py);
				northRosePath.lineTo(px, py - radius);
				northRosePath.close();
				canvas.drawPath(northRosePath, northRosePaint);
				canvas.restore();
				
			}
		}
		
		private void drawMagentic(Canvas canvas) {
			int px = getMeasuredWidth() / 2;
			int py = getMeasuredHeight() / 2;
			
			int radius = Math.min(px, py) - 2;

			// The rose drawn second paints over the first: in GPS_COMPASS mode the GPS needle is
			// on top, otherwise the magnetic one.
			if(mobiTripContexT.getDirectionMode() == DirectionMode.GPS_COMPASS){
				drawMagneticRose(px, py, canvas);
				drawGpsRose(px, py, canvas);
			} else {
				drawGpsRose(px, py, canvas);
				drawMagneticRose(px, py, canvas);
			}
			
			// This save pairs with the restore at the end of the method, undoing the map-mode
			// rotation and the four 90 degree turns of the label loop.
			canvas.save();
			canvas.drawCircle(px, py, radius / 7, centerPaint);
			
			switch (mobiTripContexT.getMapMode()) {
			case DYNAMIC:{
				// In DYNAMIC map mode the ring of labels turns with the active azimuth; in every
				// other mode north stays at the top.
				if(mobiTripContexT.getActiveAzimuth() != null){
					canvas.rotate(-mobiTripContexT.getActiveAzimuth(), px, py);
				}
				break;
			}
			default:
				break;
			}
			

			

			int textWidth = (int) textPaint.measureText("W");
			int cardinalX = px - textWidth / 2;
			// The baseline sits one text height below the top of the circle, and the translate
			// inside the loop lowers each label by another text height.
			int cardinalY = py - radius + textHeight;

			// Each pass draws a tick and label at the top and then turns the canvas 90 degrees
			// clockwise, so N, E, S and W end up at top, right, bottom and left before any
			// map-mode rotation.
			for (int i = 0; i < 4; i++) {
				canvas.drawLine(px, py - radius, px, py - radius + 10, markerPaint);
				canvas.save();
				canvas.translate(0, textHeight);

				String dirString = "";
				switch (i) {
				case 0:
					dirString = northString;
					break;
				case 1:
					dirString = eastString;
					break;
				case 2:
					dirString = southString;
					break;
				case 3:
					dirString = westString;
					break;
				}
				
				canvas.drawText(dirString, cardinalX, cardinalY, textPaint);
				// Restore undoes only the translate; the rotation after it accumulates across
				// passes.
				canvas.restore();
				canvas.rotate(90, px, py);
			}
			canvas.restore();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawMagentic(canvas);
		}
	
}
