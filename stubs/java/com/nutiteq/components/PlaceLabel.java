/* Stand-in for the Nutiteq map library (not served by any registry): a place's label; the stand-in draws no
 * labels. */
package com.nutiteq.components;

public class PlaceLabel {

	private final String text;
	private final int displayStyle;

	public PlaceLabel(String text, int displayStyle) {
		this.text = text;
		this.displayStyle = displayStyle;
	}
}
