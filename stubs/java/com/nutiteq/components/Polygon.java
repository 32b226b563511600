/* Stand-in for the Nutiteq map library (not served by any registry): a polygon element; the second constructor
 * argument says whether taps on it are reported to the OnMapElementListener. */
package com.nutiteq.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.nutiteq.maps.GeoMap;
import com.nutiteq.wrappers.Graphics;

public class Polygon extends OnMapElement {

	private final WgsPoint[] points;
	private PolyStyle style = new PolyStyle(0xff000000, 0, new LineStyle(0xff000000, 1));
	private volatile Shape shape;

	public Polygon(WgsPoint[] points) {
		this(points, true);
	}

	public Polygon(WgsPoint[] points, boolean active) {
		this.points = points;
		this.active = active;
	}

	public WgsPoint[] getPoints() {
		return points;
	}

	public void setStyle(PolyStyle style) {
		this.style = style;
	}

	/**
	 * Whether the polygon's extent overlaps the box.
	 */
	public boolean isInBox(WgsBoundingBox box) {
		if (points.length == 0) {
			return false;
		}
		double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		for (WgsPoint p : points) {
			minLon = Math.min(minLon, p.getLon());
			minLat = Math.min(minLat, p.getLat());
			maxLon = Math.max(maxLon, p.getLon());
			maxLat = Math.max(maxLat, p.getLat());
		}
		return minLon <= box.getWgsMax().getLon() && maxLon >= box.getWgsMin().getLon() && minLat <= box.getWgsMax().getLat()
				&& maxLat >= box.getWgsMin().getLat();
	}

	@Override
	public void calculatePosition(GeoMap map, int zoom) {
		if (shape == null || shape.zoom != zoom) {
			shape = new Shape(points, map, zoom);
		}
	}

	@Override
	public boolean isVisible(int mapX, int mapY, int width, int height, int zoom) {
		return shape.overlaps(mapX, mapY, width, height, style.getLineStyle().getWidth());
	}

	@Override
	public void paint(Graphics g, MapPos origin, int screenLeft, int screenTop, Rectangle clip) {
		Canvas canvas = g.getCanvas();
		Path path = shape.toPath(screenLeft - origin.getX(), screenTop - origin.getY(), true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (style.isFilled()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.getColor());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(style.getLineStyle().getColor());
		paint.setStrokeWidth(style.getLineStyle().getWidth());
		canvas.drawPath(path, paint);
	}

	/**
	 * Point-in-polygon test (even-odd rule) on the positions of the last calculatePosition.
	 */
	public boolean isCentered(MapPos pos) {
		Shape s = shape;
		boolean inside = false;
		for (int i = 0, j = s.xs.length - 1; i < s.xs.length; j = i++) {
			if ((s.ys[i] > pos.getY()) != (s.ys[j] > pos.getY())
					&& pos.getX() < (double) (s.xs[j] - s.xs[i]) * (pos.getY() - s.ys[i]) / (s.ys[j] - s.ys[i]) + s.xs[i]) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public boolean isCentered(MapPos pos, int tolerance) {
		return isCentered(pos);
	}
}
