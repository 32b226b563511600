/*
 * Contract for a choice that supplies a picture and a title, both through a Context.
 */
package com.valralor.mobitrip.ui.metamodel;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface ConfigurableGraphicEnum {
	public Drawable getPicture(Context ctx);
	public String getTitle(Context ctx);
}
