package com.valralor.mobitrip.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;

import java.io.Serializable;

/**
 * Available working modes.
 */
public enum WorkMode implements Serializable {
    /**
     * Car mode.
     */
    RIDE(R.drawable.workmodecar, R.drawable.workmodecarmenu, R.drawable.workmodecarm, R.string.work_mode_car, R.string.hint_work_mode_car_on, R.string.hint_car_mode_detected),

    /**
     * Walk mode.
     */
    WALK(R.drawable.workmodefootprint, R.drawable.workmodefootprintmenu, R.drawable.workmodefootprintm, R.string.work_mode_walk, R.string.hint_work_mode_walk_on, R.string.hint_walk_mode_detected),

    /**
     * AR mode.
     */
    AR(R.drawable.workmodepointingup, R.drawable.workmodepointingupmenu, R.drawable.workmodepointingupm, R.string.work_mode_ar, R.string.hint_work_mode_ar_on, R.string.hint_ar),

    /**
     * Map mode.
     */
    MAP(R.drawable.workmodeglobe, R.drawable.workmodeglobemenu, R.drawable.workmodeglobem, R.string.work_mode_map, R.string.hint_work_mode_map_on, R.string.hint_map_mode_detected);

    /**
     * Internal value.
     */
    private Drawable drawable;

    /**
     * Identifier of menu image.
     */
    private int menuDrawableId;

    /**
     * Internal value.
     */
    private Drawable mainDrawable;

    /**
     * Identifier of image.
     */
    private int drawableId;

    /**
     * Identifier of image.
     */
    private int mainDrawableId;

    /**
     * Hint identifier.
     */
    private int hintId;

    /**
     * Identifier of title.
     */
    private int titleId;

    /**
     * Identifier of description.
     */
    private int descriptionId;

    /**
     * Default constructor.
     * 
     * @param drawableId
     *            identifier of image drawable.
     * @param titleId
     *            identifier of title.
     * @param hintId
     *            identifier of hint.
     * @param descriptionId
     *            identifier of description.
     */
    WorkMode(int drawableId, int menuDrawableId, int mainDrawableId, int titleId,
            int hintId, int descriptionId) {
        // The drawable id is shown in the dialog icon and list line, the menu id in menus, and the
        // main id is loaded lazily by getMainDrawable.
        this.drawableId = drawableId;
        this.menuDrawableId = menuDrawableId;
        this.mainDrawableId = mainDrawableId;
        this.titleId = titleId;
        this.hintId = hintId;
        this.descriptionId = descriptionId;
    }

    /**
     * @return description identifier.
     */
    public int getDescriptionId() {
        return descriptionId;
    }
    
    
    /**
     * @return menu image resource identifier.
     */
    public int getMenuDrawableId() {
        return menuDrawableId;
    }

    /**
     * @return image resource identifier.
     */
    public int getDrawableId() {
        return drawableId;
    }

    /**
     * @param context
     *            application context.
     * @return image resource.
     */
    public Drawable getDrawable(Context context) {
        // The loaded Drawable is cached in the shared enum constant on first call, so later calls
        // ignore their context and every caller gets the same instance.
        if (drawable == null) {
            drawable = context.getResources().getDrawable(drawableId);
        }
        return drawable;
    }

    /**
     * @param context
     *            application context.
     * @return image resource.
     */
    public Drawable getMainDrawable(Context context) {
        // Cached the same way as in getDrawable; this is a separate cache keyed by mainDrawableId.
        if (mainDrawable == null) {
            mainDrawable = context.getResources().getDrawable(mainDrawableId);
        }
        return mainDrawable;
    }

    /**
     * @return title identifier for work mode.
     */
    public int getTitleId() {
        return titleId;
    }

    /**
     * @return the hintId
     */
    public int getHintId() {
        return hintId;
    }
}
