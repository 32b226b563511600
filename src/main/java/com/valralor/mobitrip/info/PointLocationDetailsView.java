/*
 * Shows a single line of text with a place's GPS position, followed by its distance from the
 * current location when that location is known and active. setPlace stores the place and refreshes
 * the text, and updateLocation can be called again on its own to refresh the distance.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;

public class PointLocationDetailsView extends RelativeLayout {

	private MTPlace place;
	private MobiTripContext mobiTripContext;
	private TextView text;

	public PointLocationDetailsView(MobiTripContext mobiTripContext, boolean lightBackground, Context context) {
		super(context);
		this.mobiTripContext = mobiTripContext;
		// init must run before the colour is set, because it creates the text view.
		init();
		if(lightBackground){
			text.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
		}
	}

	private void init() {
		text = new TextView(getContext());
		text.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(text, layoutParams);

	}

	/**
	 * With no place the text is emptied. Otherwise it holds the position string, and the distance
	 * is appended after a space only when a current location exists and its status counts as
	 * active.
	 */
	public void updateLocation() {
		String print = "";
		if (place != null) {
			print += AppUtils.getGpsPosString(place.getWgsLocation());
			if (mobiTripContext.getLocation() != null && LocationStatus.isActive(mobiTripContext.getLocationStatus())) {
				print += " " + AppUtils.getDistanceString(MapUtils.getDisntace(mobiTripContext.getLocationInWgs(), place.getWgsLocation()));
			}
		}
		text.setText(print);
	}

	public void setPlace(MTPlace place) {
		this.place = place;
		updateLocation();
	}
	
	public MTPlace getPlace(){
		return place;
	}

}
