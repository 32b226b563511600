/* Stand-in for the Nutiteq map library (not served by any registry): a map's copyright text, drawn in the
 * lower-right corner at the given text size. */
package com.nutiteq.ui;

import android.graphics.Color;
import android.graphics.Paint;

import com.nutiteq.wrappers.Graphics;

public class StringCopyright {

	private final String text;
	private final int size;

	public StringCopyright(String text, int size) {
		this.text = text;
		this.size = size;
	}

	public void paint(Graphics graphics, int width, int height) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		graphics.getCanvas().drawText(text, width - paint.measureText(text) - 2, height - 2, paint);
	}
}
