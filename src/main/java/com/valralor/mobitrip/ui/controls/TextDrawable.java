package com.valralor.mobitrip.ui.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a single line of text centred in its bounds. The size is the text size in pixels, and the
 * intrinsic size is the measured size of the text.
 */
public class TextDrawable extends Drawable {
	private final String text;
	private final Paint paint;

	public TextDrawable(String text, int color, int size) {
		this.text = text;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// The size is in raw pixels, not scaled by screen density.
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The baseline is placed so the text's ascent-to-descent box is centred vertically.
		float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
		// Example: centre y 50 with ascent -30 and descent 8 gives baseline 61.
		canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		// Rounded up, so a layout using this width never cuts off the last fraction of a pixel.
		return (int) Math.ceil(paint.measureText(text));
	}

	@Override
	public int getIntrinsicHeight() {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative, so this is the full line height. Example: ascent -30 and descent 8
		// give 38.
		return (int) Math.ceil(metrics.descent - metrics.ascent);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Only the glyphs are painted; the rest of the bounds stays see-through.
		return PixelFormat.TRANSLUCENT;
	}
}
