/* Stand-in for the Nutiteq map library (not served by any registry): polygon style; the area is filled with the
 * colour only when fill is not 0, the outline uses the line style. */
package com.nutiteq.components;

public class PolyStyle {

	private final int color;
	private final int fill;
	private final LineStyle lineStyle;

	public PolyStyle(int color, int fill, LineStyle lineStyle) {
		this.color = color;
		this.fill = fill;
		this.lineStyle = lineStyle;
	}

	int getColor() {
		return color;
	}

	boolean isFilled() {
		return fill != 0;
	}

	LineStyle getLineStyle() {
		return lineStyle;
	}
}
