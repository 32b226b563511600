/*
 * A DataReceiver with no data source: each place request is answered on a new thread by ending the
 * loading state and passing an empty list to the callback. It always reports started and never
 * working, and its lifecycle methods do nothing.
 */
package com.valralor.mobitrip;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRouteManager;

import java.util.ArrayList;
import java.util.List;

public class EmptyDataReciver extends DataReceiver {

  private DataReciverCallback dataReciverCallback;
  /**
   * The same empty list instance is handed over on every request.
   */
  private List<MTPlace> emptyList = new ArrayList<MTPlace>();

	  /**
	   * Calls the callback off the requesting thread: loading end first, then the empty list with
	   * the flag set to true.
	   */
	  private class EmptyThread extends Thread {
		  @Override
	        public void run() {
			EmptyDataReciver.this.dataReciverCallback.loadingEnd(EmptyDataReciver.this.getSimpleProgramMode());
			EmptyDataReciver.this.dataReciverCallback.addPlacesToDataDisplayManager(EmptyDataReciver.this.emptyList, true);
	        }
	  }

	public EmptyDataReciver(SimpleProgramMode simpleProgramMode, DataReciverCallback dataReciverCallback,
            PlaceDAO placeManager, MTRouteManager mobiRouteManager, MobiTripContext settings, PlacesPreferences dataRecPrefs) {
		super(simpleProgramMode, dataReciverCallback, placeManager, mobiRouteManager,
				settings, dataRecPrefs);
		this.dataReciverCallback = dataReciverCallback;
	  }

	  /**
	   * Always false while isStarted is always true, so callers see a receiver that is started but
	   * idle.
	   */
	  @Override
	public boolean isWorking() {
	      return false;
	  }

	  @Override
	public boolean isStarted() {
		  return true;
	}

	  @Override
	public void reset() {
	  }

	  @Override
	public void stop() {
		
	  }

	  @Override
	public void stopAndCloseDb() {
	  }

		

	@Override
	public void requestPlaces(
			final WgsPoint bottomLeft, final WgsPoint topRight, boolean withRoutes, boolean gpsChanged,
            boolean forceReload) {
    // Each request starts its own thread; the area, route and reload arguments are not used.
    EmptyThread th = new EmptyThread();
		  th.start();
	}

	public void start() {
	}
}
