/*
 * An immutable pair of long longitude and latitude values; the constructor takes longitude first.
 */
package com.valralor.mobitrip.utils;

public class WgsLongPoint {

	private final long lon;
	private final long lat;
	
	public WgsLongPoint(long lon, long lat) {

		this.lon = lon;
		this.lat = lat;
	}

	public long getLat() {
		return lat;
	}

	public long getLon() {
		return lon;
	}

}
