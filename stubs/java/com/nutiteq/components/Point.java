/* Stand-in for the Nutiteq map library (not served by any registry): internal WGS84 point, x = longitude and
 * y = latitude, both in micro-degrees. */
package com.nutiteq.components;

public class Point {

	private final int x;
	private final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public WgsPoint toWgsPoint() {
		return new WgsPoint(x / 1E6, y / 1E6);
	}
}
