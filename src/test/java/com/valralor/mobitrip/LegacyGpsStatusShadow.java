package com.valralor.mobitrip;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's location service as a device gives it to an app that targets below Android 12: the
 * GpsStatus listener API stays available (Robolectric refuses it above API 30 whatever the target).
 * Listeners land in Robolectric's own list, so its simulateGnssStatus... calls reach them.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

	private Set<GpsStatus.Listener> listeners() {
		// Reads Robolectric's private listener set, so getGpsStatusListeners and its simulate
		// calls see listeners added here.
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// The set is locked itself, so adds and removes happen one at a time.
		synchronized (listeners()) {
			// Always reports success, even when the listener was already in the set.
			return listeners().add(listener) || true;
		}
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (listeners()) {
			listeners().remove(listener);
		}
	}
}
