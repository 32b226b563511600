/* Stand-in for the Nutiteq map library (not served by any registry): a polyline element. */
package com.nutiteq.components;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import com.nutiteq.maps.GeoMap;
import com.nutiteq.wrappers.Graphics;

public class Line extends OnMapElement {

	private final WgsPoint[] points;
	private LineStyle style = new LineStyle(0xff000000, 1);
	private volatile Shape shape;

	public Line(WgsPoint[] points) {
		this.points = points;
	}

	public void setStyle(LineStyle style) {
		this.style = style;
	}

	@Override
	public void calculatePosition(GeoMap map, int zoom) {
		if (shape == null || shape.zoom != zoom) {
			shape = new Shape(points, map, zoom);
		}
	}

	@Override
	public boolean isVisible(int mapX, int mapY, int width, int height, int zoom) {
		return shape.overlaps(mapX, mapY, width, height, style.getWidth());
	}

	@Override
	public void paint(Graphics g, MapPos origin, int screenLeft, int screenTop, Rectangle clip) {
		paint(g, origin, screenLeft, screenTop, clip, 0);
	}

	/**
	 * Paints the line with its style; a radius above 0 rounds the corners.
	 */
	public void paint(Graphics g, MapPos origin, int screenLeft, int screenTop, Rectangle clip, float radius) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(style.getColor());
		paint.setStrokeWidth(style.getWidth());
		if (radius > 0) {
			paint.setPathEffect(new CornerPathEffect(radius));
		}
		g.getCanvas().drawPath(shape.toPath(screenLeft - origin.getX(), screenTop - origin.getY(), false), paint);
	}

	/**
	 * Whether the position lies within the tolerance (pixels) of any segment.
	 */
	@Override
	public boolean isCentered(MapPos pos, int tolerance) {
		Shape s = shape;
		for (int i = 0; i < s.xs.length; i++) {
			int j = Math.min(i + 1, s.xs.length - 1);
			if (distanceToSegment(pos.getX(), pos.getY(), s.xs[i], s.ys[i], s.xs[j], s.ys[j]) <= tolerance) {
				return true;
			}
		}
		return false;
	}

	private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax;
		double dy = by - ay;
		double len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
		return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
	}
}
