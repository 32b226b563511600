/* Stand-in for the Nutiteq map library (not served by any registry): drawing on an Android Canvas. Anchors are
 * the usual flags: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32 (20 = top-left). */
package com.nutiteq.wrappers;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Graphics {

	private final Canvas canvas;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		drawImage(image, x, y, anchor, 0, null);
	}

	/**
	 * Draws the image with its anchor point at (x, y), turned by the angle (degrees) around its centre. A null
	 * image draws nothing.
	 */
	public void drawImage(Image image, int x, int y, int anchor, float rotate, Paint paint) {
		if (image == null) {
			return;
		}
		int left = x - ((anchor & 1) != 0 ? image.getWidth() / 2 : (anchor & 8) != 0 ? image.getWidth() : 0);
		int top = y - ((anchor & 2) != 0 ? image.getHeight() / 2 : (anchor & 32) != 0 ? image.getHeight() : 0);
		canvas.save();
		canvas.rotate(rotate, left + image.getWidth() / 2f, top + image.getHeight() / 2f);
		canvas.drawBitmap(image.getBitmap(), left, top, paint);
		canvas.restore();
	}
}
