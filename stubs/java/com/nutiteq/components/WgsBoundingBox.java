/* Stand-in for the Nutiteq map library (not served by any registry): a WGS84 box from its lower-left (min) and
 * upper-right (max) corners. */
package com.nutiteq.components;

public class WgsBoundingBox {

	private final WgsPoint wgsMin;
	private final WgsPoint wgsMax;

	public WgsBoundingBox(WgsPoint wgsMin, WgsPoint wgsMax) {
		this.wgsMin = wgsMin;
		this.wgsMax = wgsMax;
	}

	public WgsBoundingBox(double minLon, double minLat, double maxLon, double maxLat) {
		this(new WgsPoint(minLon, minLat), new WgsPoint(maxLon, maxLat));
	}

	public WgsPoint getWgsMin() {
		return wgsMin;
	}

	public WgsPoint getWgsMax() {
		return wgsMax;
	}

	/** The point halfway between the corners in longitude and latitude. */
	public WgsPoint getBoundingBoxCenter() {
		return new WgsPoint((wgsMin.getLon() + wgsMax.getLon()) / 2, (wgsMin.getLat() + wgsMax.getLat()) / 2);
	}
}
