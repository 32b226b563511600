/*
 * A standalone checkable date entry, not a CriteriaItem subtype, with a label, a drawable fetched
 * without a Context, and from/to bounds.
 */
package com.valralor.mobitrip.filtering;

import android.graphics.drawable.Drawable;

public interface DateItem {
    public String getLabel();

    public boolean isChecked();

    public void setChecked(boolean checked);

    public Drawable getDrawable();

    public void setFrom(long from);

    public void setTo(long to);

    public Long getFrom();

    public Long getTo();
}
