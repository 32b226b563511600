/*
 * Supplies a map placemark for one program, whose size, centre anchor and image all follow from
 * one ImageType chosen by map zoom and the shared hide flag in MobiTripContext. The size getters
 * go through update, which caches that type's width and recomputes it only when needed. paint
 * draws the program icon and, for programs marked as loaded, a tick image at the same screen
 * point.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;

import com.nutiteq.components.Placemark;
import com.nutiteq.wrappers.Graphics;
import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;

import java.io.File;

public class ProgramPlacemark implements Placemark {
    private String programId;
    private File iconFile;
    private Context context;
    private boolean markAsLoaded;
    /**
     * Tick images are created lazily and then shared by every placemark; each is built with the
     * context of whichever placemark needed it first.
     */
    private static Image normalLoadedTick;
    private static Image smallLoadedTick;
    /**
     * Cache for update: -1 means no size has been computed yet, and lastVisible holds the negation
     * of the hide flag at the last update.
     */
    private int lastZoom = -1;
    private int lastSize = -1;
    private boolean lastVisible = false;
    private MobiTripContext mobiTripContex;

    public ProgramPlacemark(String programId, File iconFile, boolean markAsLoaded, MobiTripContext mobiTripContex, Context context) {
        this.programId = programId;
        this.iconFile = iconFile;
        this.context = context;
        this.markAsLoaded = markAsLoaded;
        this.mobiTripContex = mobiTripContex;
    }

    @Override
    public int getAnchorX(int zoom) {
        update(zoom);
        // The anchor is the centre of a square icon, with both coordinates set to half the width;
        // for example, a 40-wide type anchors at (20, 20).
        return lastSize / 2;
    }

    @Override
    public int getAnchorY(int zoom) {
        update(zoom);
        return lastSize / 2;
    }

    @Override
    public int getHeight(int mapZoom) {
        update(mapZoom);
        return lastSize;
    }

    @Override
    public int getWidth(int mapZoom) {
        update(mapZoom);
        return lastSize;
    }

    private void update(int mapZoom) {
        // Recompute on a zoom change, before the first computation, or when the hide flag has
        // flipped: lastVisible stores !isHide(), so isHide() equal to lastVisible means the flag
        // differs from last time.
        if (mapZoom != lastZoom || lastSize == -1 || mobiTripContex.isHide() == lastVisible) {
            ImageType type = getImageType(mapZoom);
            lastSize = type.getWidth();
            lastZoom = mapZoom;
            lastVisible = !mobiTripContex.isHide();
        }
    }

    private ImageType getImageType(int mapZoom) {
        // Hiding overrides zoom. Otherwise zoom 9 and up gives PROGRAM, 7 to 8 gives NORMAL, 5 to
        // 6 gives MEDIUM and below 5 gives HIDDEN, so SMALL is never chosen here.
        return mobiTripContex.isHide() ? ImageType.HIDDEN : mapZoom >= 9 ? ImageType.PROGRAM : mapZoom >= 7 ? ImageType.NORMAL : mapZoom >= 5 ? ImageType.MEDIUM : ImageType.HIDDEN;
    }

    private synchronized Image getLoadedTick(int mapZoom) {
        switch (getImageType(mapZoom)) {
            case HIDDEN:
            case SMALL:
            case MEDIUM:
                // No tick is drawn at these sizes; paint skips drawing when this returns null.
                return null;
            case NORMAL: {
                if (smallLoadedTick == null) {
                    // At NORMAL size the tick is scaled to NORMAL's height, while at PROGRAM size
                    // the drawable is used unscaled.
                    smallLoadedTick = UiUtils.getImage(UiUtils.getScaleDrawableByHeight(context.getResources().getDrawable(R.drawable.downloaded), ImageType.NORMAL.getHeight()), context);
                }
                return smallLoadedTick;
            }
            default: {
                if (normalLoadedTick == null) {
                    normalLoadedTick = UiUtils.getImage(R.drawable.downloaded, context);
                }
                return normalLoadedTick;
            }
        }
    }

    @Override
    public synchronized void paint(Graphics g, int screenX, int screenY, int mapZoom) {
        Image image = getImage(mapZoom, context);

        g.drawImage(image, screenX, screenY, 20);
        Image tick = markAsLoaded ? getLoadedTick(mapZoom) : null;
        if (tick != null) {
            g.drawImage(tick, screenX, screenY, 20);
        }
    }

    public Image getImage(int mapZoom, Context c) {
        switch (getImageType(mapZoom)) {
            case PROGRAM: {
                return IconsManager.getInstance(c).getMapImage(programId, iconFile, ImageType.PROGRAM, c);
            }
            case MEDIUM: {
                return IconsManager.getInstance(c).getMapImage(programId, iconFile, ImageType.MEDIUM, c);
            }
            case SMALL: {
                return IconsManager.getInstance(c).getMapImage(programId, iconFile, ImageType.SMALL, c);
            }
            case HIDDEN: {
                // Every hidden placemark returns the same shared image instead of asking
                // IconsManager.
                return ImageType.hiddenImage;
            }
            default: {
                return IconsManager.getInstance(c).getMapImage(programId, iconFile, ImageType.NORMAL, c);
            }
        }
    }
}
