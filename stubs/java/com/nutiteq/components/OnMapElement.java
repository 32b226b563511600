/* Stand-in for the Nutiteq map library (not served by any registry): an element the map component holds and
 * paints (Place, Line, Polygon). Positions are map pixels at the zoom of the last calculatePosition. */
package com.nutiteq.components;

import android.graphics.Path;

import com.nutiteq.maps.GeoMap;
import com.nutiteq.wrappers.Graphics;

public abstract class OnMapElement {

	/** Whether taps on the element are reported to the OnMapElementListener. */
	boolean active = true;

	public abstract void calculatePosition(GeoMap map, int zoom);

	/**
	 * Whether the element overlaps the view whose top-left map pixel is (mapX, mapY).
	 */
	public abstract boolean isVisible(int mapX, int mapY, int width, int height, int zoom);

	/**
	 * Paints the element; origin is the map position shown at the screen point (screenLeft, screenTop).
	 */
	public abstract void paint(Graphics g, MapPos origin, int screenLeft, int screenTop, Rectangle clip);

	/**
	 * Whether the map position hits the element, allowing the tolerance in pixels.
	 */
	public abstract boolean isCentered(MapPos pos, int tolerance);

	/**
	 * Elements are painted in ascending draw order, so higher values end up on top.
	 */
	public int getDrawOrderValue() {
		return 0;
	}

	public boolean isActive() {
		return active;
	}

	/** Map pixel positions of a point list at one zoom; replaced as a whole so readers never see a mix. */
	static final class Shape {
		final int zoom;
		final int[] xs;
		final int[] ys;
		final int minX, minY, maxX, maxY;

		Shape(WgsPoint[] points, GeoMap map, int zoom) {
			this.zoom = zoom;
			xs = new int[points.length];
			ys = new int[points.length];
			int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
			for (int i = 0; i < points.length; i++) {
				MapPos pos = map.wgsToMapPos(points[i].toInternalWgs(), zoom);
				xs[i] = pos.getX();
				ys[i] = pos.getY();
				x0 = Math.min(x0, xs[i]);
				y0 = Math.min(y0, ys[i]);
				x1 = Math.max(x1, xs[i]);
				y1 = Math.max(y1, ys[i]);
			}
			minX = x0;
			minY = y0;
			maxX = x1;
			maxY = y1;
		}

		boolean overlaps(int mapX, int mapY, int width, int height, int margin) {
			return xs.length > 0 && minX - margin <= mapX + width && maxX + margin >= mapX && minY - margin <= mapY + height
					&& maxY + margin >= mapY;
		}

		Path toPath(int dx, int dy, boolean close) {
			Path path = new Path();
			for (int i = 0; i < xs.length; i++) {
				if (i == 0) {
					path.moveTo(xs[i] + dx, ys[i] + dy);
				} else {
					path.lineTo(xs[i] + dx, ys[i] + dy);
				}
			}
			if (close) {
				path.close();
			}
			return path;
		}
	}
}
