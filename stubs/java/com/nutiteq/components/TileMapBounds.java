/* Stand-in for the Nutiteq map library (not served by any registry): a map area between two map positions. */
package com.nutiteq.components;

public class TileMapBounds {

	private final MapPos topLeft;
	private final MapPos bottomRight;

	public TileMapBounds(MapPos topLeft, MapPos bottomRight) {
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}

	/**
	 * Whether the square tile with top-left corner (x, y) and the given side overlaps this area.
	 */
	public boolean intersectsWithBounds(int x, int y, int size) {
		return x < bottomRight.getX() && x + size > topLeft.getX() && y < bottomRight.getY() && y + size > topLeft.getY();
	}
}
