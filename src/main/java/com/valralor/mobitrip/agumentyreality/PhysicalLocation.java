package com.valralor.mobitrip.agumentyreality;

import android.location.Location;

/**
 * Geographic position of an AR marker: latitude and longitude in degrees, altitude in metres.
 */
public class PhysicalLocation {
	private double latitude = 0;
	private double longitude = 0;
	private double altitude = 0;

	public void set(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	/**
	 * Writes into v the position of gp as seen from org, in metres: x east, y up, z minus north.
	 * The east and north parts are measured along org's parallel and meridian.
	 */
	public static void convLocationToVector(Location org, PhysicalLocation gp, Vector v) {
		float[] z = new float[1];
		// Both ends share org's longitude, so this is the north-south distance only, never
		// negative.
		Location.distanceBetween(org.getLatitude(), org.getLongitude(), gp.getLatitude(), org.getLongitude(), z);
		float[] x = new float[1];
		// Both ends share org's latitude, so this is the east-west distance along org's parallel,
		// never negative.
		Location.distanceBetween(org.getLatitude(), org.getLongitude(), org.getLatitude(), gp.getLongitude(), x);
		// Positive when gp is higher than org.
		float y = (float) (gp.getAltitude() - org.getAltitude());
		// The distances above carry no sign, so it is set here from the direction.
		if (org.getLatitude() < gp.getLatitude()) {
			// gp lies north, so z is negative
			z[0] *= -1;
		}
		if (org.getLongitude() > gp.getLongitude()) {
			// gp lies west
			x[0] *= -1;
		}
		v.set(x[0], y, z[0]);
	}
}
