/* Stand-in for the Nutiteq map library (not served by any registry): a box of two map positions. */
package com.nutiteq.components;

public class MapPosBox {

	private final MapPos min;
	private final MapPos max;

	public MapPosBox(MapPos min, MapPos max) {
		this.min = min;
		this.max = max;
	}
}
