/* Stand-in for the Nutiteq map library (not served by any registry): a WGS84 point, longitude first. */
package com.nutiteq.components;

public class WgsPoint {

	private static final double EARTH_RADIUS = 6371000;

	private final double lon;
	private final double lat;

	public WgsPoint(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	/**
	 * Internal form: longitude and latitude in micro-degrees.
	 */
	public Point toInternalWgs() {
		return new Point((int) Math.round(lon * 1E6), (int) Math.round(lat * 1E6));
	}

	/**
	 * Great-circle (haversine) distance on a sphere of the Earth's mean radius.
	 */
	public static double distanceInMeters(WgsPoint from, WgsPoint to) {
		double dLat = Math.toRadians(to.lat - from.lat);
		double dLon = Math.toRadians(to.lon - from.lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(from.lat)) * Math.cos(Math.toRadians(to.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WgsPoint)) {
			return false;
		}
		WgsPoint p = (WgsPoint) o;
		return Double.compare(lon, p.lon) == 0 && Double.compare(lat, p.lat) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(lon) + Double.hashCode(lat);
	}
}
