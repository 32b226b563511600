/* Stand-in for the Nutiteq map library (not served by any registry): a point element drawn by its Placemark,
 * anchored at the place's position. The id and label are not used by the stand-in (it draws no labels). */
package com.nutiteq.components;

import com.nutiteq.maps.GeoMap;
import com.nutiteq.wrappers.Graphics;
import com.nutiteq.wrappers.Image;

public class Place extends OnMapElement {

	private final Placemark placemark;
	private final WgsPoint wgs;
	private Image icon;
	private int drawOrder;
	private volatile MapPos position;

	public Place(int id, PlaceLabel label, Placemark placemark, WgsPoint wgs) {
		this.placemark = placemark;
		this.wgs = wgs;
	}

	public Placemark getPlacemark() {
		return placemark;
	}

	public WgsPoint getWgs() {
		return wgs;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public void setIsActive(boolean active) {
		this.active = active;
	}

	public void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}

	@Override
	public int getDrawOrderValue() {
		return drawOrder;
	}

	@Override
	public void calculatePosition(GeoMap map, int zoom) {
		if (position == null || position.getZoom() != zoom) {
			position = map.wgsToMapPos(wgs.toInternalWgs(), zoom);
		}
	}

	@Override
	public boolean isVisible(int mapX, int mapY, int width, int height, int zoom) {
		MapPos pos = position;
		int left = pos.getX() - placemark.getAnchorX(zoom);
		int top = pos.getY() - placemark.getAnchorY(zoom);
		return left <= mapX + width && left + placemark.getWidth(zoom) >= mapX && top <= mapY + height
				&& top + placemark.getHeight(zoom) >= mapY;
	}

	@Override
	public void paint(Graphics g, MapPos origin, int screenLeft, int screenTop, Rectangle clip) {
		MapPos pos = position;
		int zoom = origin.getZoom();
		placemark.paint(g, pos.getX() - origin.getX() + screenLeft - placemark.getAnchorX(zoom),
				pos.getY() - origin.getY() + screenTop - placemark.getAnchorY(zoom), zoom);
	}

	@Override
	public boolean isCentered(MapPos p, int tolerance) {
		MapPos pos = position;
		int zoom = p.getZoom();
		int left = pos.getX() - placemark.getAnchorX(zoom);
		int top = pos.getY() - placemark.getAnchorY(zoom);
		return p.getX() >= left - tolerance && p.getX() <= left + placemark.getWidth(zoom) + tolerance && p.getY() >= top - tolerance
				&& p.getY() <= top + placemark.getHeight(zoom) + tolerance;
	}
}
