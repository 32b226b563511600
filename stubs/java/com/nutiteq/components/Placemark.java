/* Stand-in for the Nutiteq map library (not served by any registry): what a Place draws; paint gets the screen
 * point of the placemark's top-left corner (place position minus anchor). */
package com.nutiteq.components;

import com.nutiteq.wrappers.Graphics;

public interface Placemark {

	int getAnchorX(int zoom);

	int getAnchorY(int zoom);

	int getWidth(int zoom);

	int getHeight(int zoom);

	void paint(Graphics g, int x, int y, int zoom);
}
