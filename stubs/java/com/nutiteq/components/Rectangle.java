/* Stand-in for the Nutiteq map library (not served by any registry): the screen area being painted. */
package com.nutiteq.components;

public class Rectangle {

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
