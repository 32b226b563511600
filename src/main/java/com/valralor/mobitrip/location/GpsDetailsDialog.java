/*
 * Wraps a GpsView in a dialog titled with the GPS details string, and forwards each location
 * update to it.
 */
package com.valralor.mobitrip.location;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;

public class GpsDetailsDialog extends Dialog {

	private GpsView gpsView;

	public GpsDetailsDialog(final MobiTripContext mobiTripContext, final Context context) {
		super(context);
		// Both flags are false, so the view builds no popup panel and uses the dark selector
		// background with light text.
		gpsView = new GpsView(mobiTripContext, false, false, context);
		gpsView.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View paramView) {
				// Tapping opens the same settings group dialog that GpsView's configure popup
				// action opens.
				UiUtils.showGroupDialog(2, mobiTripContext, context);			
			}			
		});
		init();
	}
	
	private void init() {
		setTitle(R.string.gps_details);
		setContentView(gpsView);
	}

	public void updateLocation(Location location, LocationStatus status) {
		gpsView.updateLocation(location, status);
	}

}
