/* Stand-in for the Nutiteq map library (not served by any registry): the zoom levels a map serves. */
package com.nutiteq.components;

public class ZoomRange {

	private final int minZoom;
	private final int maxZoom;

	public ZoomRange(int minZoom, int maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}
}
