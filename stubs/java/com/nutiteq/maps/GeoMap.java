/* Stand-in for the Nutiteq map library (not served by any registry): a tile source in spherical Mercator with
 * square tiles; converts between internal WGS (micro-degrees) and map pixels. */
package com.nutiteq.maps;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.Point;
import com.nutiteq.components.ZoomRange;
import com.nutiteq.ui.StringCopyright;
import com.nutiteq.wrappers.Image;

public abstract class GeoMap {

	private final StringCopyright copyright;
	private final int tileSize;
	private ZoomRange zoomRange;

	protected GeoMap(StringCopyright copyright, int tileSize, int minZoom, int maxZoom) {
		this.copyright = copyright;
		this.tileSize = tileSize;
		this.zoomRange = new ZoomRange(minZoom, maxZoom);
	}

	/**
	 * Path or URL of the file holding the tile at the map pixel (mapX, mapY).
	 */
	public abstract String buildPath(int mapX, int mapY, int zoom);

	public int getTileSize() {
		return tileSize;
	}

	public ZoomRange getZoomRange() {
		return zoomRange;
	}

	public void setZoomRange(ZoomRange zoomRange) {
		this.zoomRange = zoomRange;
	}

	public StringCopyright getCopyright() {
		return copyright;
	}

	/**
	 * The image the library shows on missing tiles; the stand-in renders no tiles, so it is not drawn.
	 */
	public void setMissingTileImage(Image image) {
	}

	public MapPos wgsToMapPos(Point wgs, int zoom) {
		double world = (double) tileSize * (1L << zoom);
		double sin = Math.sin(Math.toRadians(wgs.getY() / 1E6));
		double x = (wgs.getX() / 1E6 + 180) / 360 * world;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		return new MapPos((int) Math.round(x), (int) Math.round(y), zoom);
	}

	public Point mapPosToWgs(MapPos pos) {
		double world = (double) tileSize * (1L << pos.getZoom());
		double lon = pos.getX() / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * pos.getY() / world))));
		return new Point((int) Math.round(lon * 1E6), (int) Math.round(lat * 1E6));
	}

	/** Column of the tile holding the pixel, wrapped around the world. */
	int tileX(int mapX, int zoom) {
		return Math.floorDiv(mapX, tileSize) & ((1 << zoom) - 1);
	}

	int tileY(int mapY) {
		return Math.floorDiv(mapY, tileSize);
	}
}
