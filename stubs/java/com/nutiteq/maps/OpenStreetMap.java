/* Stand-in for the Nutiteq map library (not served by any registry): a z/x/y tile server (or a folder laid out
 * the same way); paths are baseUrl + zoom/x/y.png. */
package com.nutiteq.maps;

import com.nutiteq.ui.StringCopyright;

public class OpenStreetMap extends GeoMap {

	private final String baseUrl;

	public OpenStreetMap(String baseUrl, int tileSize, int minZoom, int maxZoom) {
		super(new StringCopyright("\u00a9 OpenStreetMap contributors", 8), tileSize, minZoom, maxZoom);
		this.baseUrl = baseUrl;
	}

	@Override
	public String buildPath(int mapX, int mapY, int zoom) {
		return baseUrl + zoom + "/" + tileX(mapX, zoom) + "/" + tileY(mapY) + ".png";
	}
}
