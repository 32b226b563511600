/* Stand-in for the Nutiteq map library (not served by any registry): colour (ARGB) and width of a line. */
package com.nutiteq.components;

public class LineStyle {

	private final int color;
	private final int width;

	public LineStyle(int color, int width) {
		this.color = color;
		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public int getWidth() {
		return width;
	}
}
