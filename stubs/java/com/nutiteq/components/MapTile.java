/* Stand-in for the Nutiteq map library (not served by any registry): one map tile, placed by its top-left map
 * pixel; isImage() is false where no source has the tile. */
package com.nutiteq.components;

import com.nutiteq.maps.GeoMap;

public class MapTile {

	private final int x;
	private final int y;
	private final int zoom;
	private final GeoMap map;
	private final boolean image;

	public MapTile(int x, int y, int zoom, GeoMap map, boolean image) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.map = map;
		this.image = image;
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

	public GeoMap getMap() {
		return map;
	}

	public boolean isImage() {
		return image;
	}
}
