/* Stand-in for the Nutiteq map library (not served by any registry): the map's scale bar. The component calls
 * paint on every frame; the stand-in draws no bar itself. */
package com.nutiteq.ui;

import com.nutiteq.wrappers.Graphics;

public class SimpleScaleBar {

	public void setAlignment(int alignment) {
	}

	public void setBarWidthRange(int minWidth, int maxWidth) {
	}

	public void paint(Graphics graphics) {
	}
}
