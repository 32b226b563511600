/* Stand-in for the Nutiteq map library (not served by any registry): an image, kept as an Android BitmapDrawable.
 * Whether the bitmap may be recycled is the owner's business; the stand-in recycles nothing. */
package com.nutiteq.wrappers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class Image extends BitmapDrawable {

	public Image(Bitmap bitmap) {
		super(bitmap);
	}

	public Image(Bitmap bitmap, boolean recyclable) {
		super(bitmap);
	}

	public static Image createImage(Bitmap bitmap) {
		return new Image(bitmap);
	}

	public static Image createImage(InputStream in) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null) {
			throw new IOException("Not an image");
		}
		return new Image(bitmap);
	}

	/**
	 * An image from ARGB pixels; without processAlpha every pixel is made opaque.
	 */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = rgb.clone();
		if (!processAlpha) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] |= 0xff000000;
			}
		}
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	public BitmapDrawable getBitmapDrawable() {
		return this;
	}

	public int getWidth() {
		return getBitmap().getWidth();
	}

	public int getHeight() {
		return getBitmap().getHeight();
	}
}
