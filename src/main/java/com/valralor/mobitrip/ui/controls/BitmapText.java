/*
 * Drawable backed by a newly created, fully transparent ARGB_8888 bitmap of the given width and
 * height in pixels.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapText extends BitmapDrawable{


    public BitmapText(final Context ctx, final String strName, final int width, final int height)
    {
        super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }
}
