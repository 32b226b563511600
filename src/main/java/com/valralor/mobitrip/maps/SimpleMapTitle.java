/*
 * Holds a snapshot of a map tile's column, row, zoom and tile size, copied from the tile when the
 * object is built. It tests whether that tile overlaps the area the map component currently shows
 * at a given zoom.
 */
package com.valralor.mobitrip.maps;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapTile;
import com.nutiteq.components.TileMapBounds;

public class SimpleMapTitle {

	private int x, y, zoom, size;
	
	public SimpleMapTitle(MapTile mapTile){
		this.x = mapTile.getX();
		this.y = mapTile.getY();
		this.zoom = mapTile.getZoom();
		this.size = mapTile.getMap().getTileSize();
	}
		
	/**
	 * A tile at a different zoom is never visible. Otherwise the method builds a rectangle of the
	 * component's pixel width and height around its internal middle point and asks those bounds
	 * whether the tile at x, y with side size intersects it. For example, center (1000, 800) on a
	 * 480x320 view gives corners (760, 640) and (1240, 960).
	 */
	public boolean isVisible(BasicMapComponent mapComponent, int zoom){
		if(this.zoom != zoom){
			return false;
		}
	
		MapPos centerMapPos = mapComponent.getInternalMiddlePoint();
		int width = mapComponent.getWidth();
		int height =  mapComponent.getHeight();

		MapPos topleft = new MapPos(centerMapPos.getX() - width/2, centerMapPos.getY() - height/2, zoom);
		MapPos bottomRight = new MapPos(centerMapPos.getX() + width/2, centerMapPos.getY() + height/2, zoom);
		TileMapBounds bounds = new TileMapBounds(topleft, bottomRight);
		
		
		if(bounds.intersectsWithBounds(x, y, size)){
			return true;
		}
		return false;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	
}
