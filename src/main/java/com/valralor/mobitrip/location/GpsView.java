/*
 * Displays the GPS state as a satellite icon, a text block and a small coloured oval whose paint
 * colour comes from the LocationStatus. updateLocation is the single refresh path: init calls it
 * with the context's current location and status, and owners call it later, with repeats of the
 * last values skipped. The text shows position, then altitude, speed and bearing padded into fixed
 * widths, then the status string. An optional popup offers centering on GPS, opening GPS settings
 * and hiding the view.
 */
package com.valralor.mobitrip.location;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.panels.PopupPanel;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Objects;

import org.apache.commons.lang.StringUtils;

public class GpsView extends RelativeLayout {

	private BitmapDrawable bd;
	private ImageView imageView;
	private LinearLayout statusView;
	private ShapeDrawable gpsStatusOval;
	private MobiTripContext mobiTripContext;
	private TextView textView;
	private PopupPanel popupPanel;
	private boolean withPopup;
	/**
	 * True selects a white background with dark text; false selects the list selector background
	 * with light text.
	 */
	private boolean lighBackgroun = false;
	/**
	 * Last values passed to updateLocation, kept so that identical updates can be skipped.
	 */
	private Location location;
	private LocationStatus locationStatus;
	private LocationAltitudeCorrection locationAltitudeCorrection;

	public GpsView(final MobiTripContext mobiTripContex, boolean withPopup, boolean lighBackgroun, Context context) {
		super(context);
		this.mobiTripContext = mobiTripContex;
		this.withPopup = withPopup;
		this.lighBackgroun = lighBackgroun;
		locationAltitudeCorrection = new LocationAltitudeCorrection();
		// init must run after the fields are set, because it reads the background flag, withPopup
		// and mobiTripContext.
		init();
	}

	private void init(){		
		if(lighBackgroun){
			setBackgroundColor(Color.WHITE);
		}else{
			setBackgroundResource(android.R.drawable.list_selector_background);
		}
		// The cast requires the satellite resource to be a bitmap drawable.
		bd = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.satellite);
		
		imageView = new ImageView(getContext());
		imageView.setPadding(2, 4, 4, 4);
		imageView.setId(UniqueViewIdGenerator.getId());
		imageView.setImageDrawable(bd);

		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(imageView, lp);

		statusView = new LinearLayout(getContext());
		statusView.setId(UniqueViewIdGenerator.getId());

		statusView.setPadding(6, 6, 6, 6);
		gpsStatusOval = new ShapeDrawable(new OvalShape());
		// statusView has no children, so the oval's size comes only from the 6-pixel padding.
		statusView.setBackgroundDrawable(gpsStatusOval);

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setPadding(0, 0, 10, 0);
		linearLayout.setId(UniqueViewIdGenerator.getId());
		linearLayout.addView(statusView);

		RelativeLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.addRule(ALIGN_PARENT_RIGHT);
		lp2.addRule(CENTER_VERTICAL);
		addView(linearLayout, lp2);

		textView = new TextView(getContext());
		// This is placeholder text that the updateLocation call below replaces.
		textView.setText(LocationStatus.NO_SERVICE.getStatusStringId());
		textView.setPadding(2, 0, 2, 0);
		
		if(lighBackgroun){			
			textView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
		}else{												
			textView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
		}
		

		RelativeLayout.LayoutParams lp3 = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		lp3.addRule(RelativeLayout.LEFT_OF, linearLayout.getId());
		lp3.addRule(CENTER_VERTICAL);
		addView(textView, lp3);

		// Fills the view from the context's current values before any external update arrives.
		updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
		if (withPopup) {
			ActionDrawable cancelAction = new ActionDrawable() {

				@Override
				public void doIt() {
					// The cancel entry hides the GPS view through the context rather than removing
					// this view directly.
					mobiTripContext.setShowGps(false);
				}
			};
			cancelAction.setDrawable(getContext().getResources().getDrawable( R.drawable.newcancel));

			ActionDrawable configureOfGpsAction = new ActionDrawable() {
				@Override
				public void doIt() {					
					UiUtils.showGroupDialog(2, mobiTripContext, getContext());
				}
			};
			configureOfGpsAction.setDrawable(getContext().getResources().getDrawable(
					R.drawable.confbutton));

			ActionDrawable centerOnGpsAction = new ActionDrawable() {

				@Override
				public void doIt() {
					mobiTripContext.fireAction(MobiTripContext.CENTER_ON_GPS_POSITION);
				}
			};
			centerOnGpsAction.setDrawable(getContext().getResources().getDrawable( R.drawable.centerongps));

			popupPanel = new PopupPanel(getContext());
			popupPanel.addAction(centerOnGpsAction);
			popupPanel.addAction(configureOfGpsAction);
			popupPanel.addAction(cancelAction);

			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupPanel.show(v);
				}
			});
		}
	}

	/**
	 * A WgsPoint is built from the location for the correction. With the correction class
	 * returning -40, a raw altitude of 300 is formatted as 260.
	 */
	private String getAltitudeString(Location location) {
		String ret = null;
		if(location != null && location.hasAltitude()) {
			WgsPoint wgsChangePoint = MapUtils.locationToWgsPoint(location);
			ret = AppUtils.getAltitudeString(location.getAltitude() + locationAltitudeCorrection.getLocationAltitudeCorrection( wgsChangePoint ));
		} else {
			ret = AppUtils.getAltitudeString(null);			
		}
		// The result is left-padded to 5 characters (a 3-character result gets 2 leading spaces)
		// so that the following fields line up; longer strings are unchanged.
		ret = StringUtils.leftPad(ret, 5, " ");
		return ret;
	}

	private String getBearingString(Location location) {
		String ret = null;
		if(location != null && location.hasBearing()) {
			ret = AppUtils.getBearingString(location.getBearing());
		} else {
			// Without a bearing, AppUtils receives null and chooses the placeholder text.
			ret = AppUtils.getBearingString(null);			
		}
		ret = StringUtils.leftPad(ret, 4, " ");
		// The leading space separates bearing from speed, since every part is concatenated on one
		// line.
		return " " + ret;		
	}

	private String getSpeedString(Location location, LocationStatus locationStatus) {
		String ret = null;
		// Speed is shown only when the status is neither NO_SERVICE nor NO_SIGNAL, even if the
		// location itself carries a speed.
		if(locationStatus != LocationStatus.NO_SERVICE && locationStatus != LocationStatus.NO_SIGNAL && location != null && location.hasSpeed()) {
			ret = AppUtils.getSpeedString(location.getSpeed());
		} else {
			ret = AppUtils.getSpeedString(null);			
		}
		ret = StringUtils.leftPad(ret, 9, " ");
		return " " + ret;		
	}

	private String getPosString(Location location) {
		return location != null? AppUtils.getGpsPosString(location): getContext().getResources().getString(R.string.no_gps_signal);
	}

	public void updateLocation(Location location, LocationStatus status) {
		// Skips the rebuild and repaint when both the status and the location match the last
		// update.
		if (Objects.eq(status, locationStatus) && MapUtils.equals(location, this.location)){
			return;
		}

		this.location = location;
		this.locationStatus = status;
		// A null status colours the oval as NO_SERVICE.
		if (status != null){
			gpsStatusOval.getPaint().setColor(status.getColor());			
		}else{
			gpsStatusOval.getPaint().setColor(LocationStatus.NO_SERVICE.getColor());
		}

		// a missing status is shown as no service
		LocationStatus shownStatus = status != null ? status : LocationStatus.NO_SERVICE;
		// A null status with a location still passes this test, so the full three lines are shown
		// with the NO_SERVICE label as the last line.
		if (location != null && status != LocationStatus.NO_SERVICE){
			textView.setText(getPosString(location) + "\n" + getAltitudeString(location) + getSpeedString(location, status) + getBearingString(location)
					+ "\n" + getContext().getString(shownStatus.getStatusStringId()));
		}else{
			textView.setText(getContext().getString(R.string.no_gps_location) + "\n" +
					getContext().getString(shownStatus.getStatusStringId())	);
		}
		// The colour was changed on the paint directly, so the drawable must be invalidated for
		// the oval to repaint.
		gpsStatusOval.invalidateSelf();
	}	
}
