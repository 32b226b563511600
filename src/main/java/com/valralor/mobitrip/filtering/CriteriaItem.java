/*
 * Contract for a checkable filter criterion that exposes a text label and a drawable resolved
 * through a Context.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface CriteriaItem {

    public String getLabel();

    public boolean isChecked();

    public void setChecked(boolean checked);

    public Drawable getDrawable(Context context);

}
