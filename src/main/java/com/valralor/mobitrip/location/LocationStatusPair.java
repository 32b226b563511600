package com.valralor.mobitrip.location;

import android.location.Location;

/**
 * A location and its status, read and changed under one lock, since the GPS listener and the
 * polling loop both reach it.
 */
public class LocationStatusPair {
	/**
	 * Both fields are null until set.
	 */
	private Location location;
	private LocationStatus locationStatus;

	public LocationStatusPair() {
	}

	/**
	 * Copies both values of other as they are at one moment. The Location object itself is
	 * shared, not cloned.
	 */
	public LocationStatusPair(LocationStatusPair other) {
		// The lock is on other, so none of its setters can run between the two reads; this
		// instance is not yet visible to other threads.
		synchronized (other) {
			this.location = other.location;
			this.locationStatus = other.locationStatus;
		}
	}

	public synchronized Location getLocation() {
		return location;
	}

	public synchronized void setLocation(Location location) {
		this.location = location;
	}

	public synchronized LocationStatus getLocationStatus() {
		return locationStatus;
	}

	public synchronized void setLocationStatus(LocationStatus locationStatus) {
		this.locationStatus = locationStatus;
	}
}
