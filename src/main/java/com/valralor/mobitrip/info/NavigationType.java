/*
 * Lists two navigation modes, RAIDE and WALK, each pairing a title string resource with an icon
 * drawable resource and resolving both against a given context for code that works through
 * ConfigurableGraphicEnum.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableGraphicEnum;

public enum NavigationType implements ConfigurableGraphicEnum
{
    RAIDE(R.string.work_mode_car, R.drawable.workmodecar),
    WALK(R.string.work_mode_walk, R.drawable.workmodefootprint);

    private int descriptionId;
    private int imageId;

    private NavigationType(int descriptionId, int imageId)
    {
        this.descriptionId = descriptionId;
        this.imageId = imageId;
    }

    public int getDescriptionId()
    {
        return descriptionId;
    }

    public int getImageId()
    {
        return imageId;
    }

    @Override
    public Drawable getPicture(Context context)
    {
        // The drawable is looked up on each call, not cached, so it comes from the context passed
        // in.
        return context.getResources().getDrawable(imageId);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(descriptionId);
    }
}
