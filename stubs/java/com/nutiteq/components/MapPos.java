/* Stand-in for the Nutiteq map library (not served by any registry): a pixel position on the map at a zoom level
 * (the world is tileSize * 2^zoom pixels wide, y grows southward). */
package com.nutiteq.components;

public class MapPos {

	private int x;
	private int y;
	private final int zoom;

	public MapPos(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public MapPos copy() {
		return new MapPos(x, y, zoom);
	}

	public int distanceInPixels(MapPos other) {
		long dx = x - other.x;
		long dy = y - other.y;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}
}
