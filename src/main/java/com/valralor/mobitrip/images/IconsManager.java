/*
 * Loads, scales and caches every icon the app draws for places, routes, groups and tags, both as
 * Android drawables and as map Image objects. Each lookup tries a per-item file first, then a
 * per-type file or resource, then a preloaded fallback set stored under negative sentinel keys.
 * Null is cached on purpose to mean "already searched, nothing found", so containsKey and get
 * carry different meanings. The single instance comes from getInstance, which preloads the
 * sentinels through loadStaticTypes. clearStorage recycles the map bitmaps, empties the caches and
 * reloads those sentinels, because the fallback paths call get(-2) without a null check.
 */
package com.valralor.mobitrip.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.places.GroupType;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconsManager {
    /**
     * Created once, by the first getInstance call.
     */
    private static IconsManager manager = null;
    /**
     * Captured from the first getInstance caller and never replaced; getTagMapIcon passes it to
     * UiUtils.getImage.
     */
    private static Context context = null;
    /**
     * Stays null until setMobiTripContext runs; while it is null, getPlaceMainDrawable skips the
     * individual-file search.
     */
    private static MobiTripContext mobiTripContext;

    /**
     * Transparent drawable that tags fall back to when no icon file loads; set in getInstance, so
     * tag lookups need getInstance to have run first.
     */
    private static Drawable fakeDrawable = null;

    public static void setMobiTripContext(MobiTripContext place) {
        mobiTripContext = place;
    }

    /**
     * Keyed by group id. Keys -2, -6, -7, -8 and -9 are preloaded. A group with no file gets the
     * -2 drawable stored under its own id.
     */
    private Map<Integer, Drawable> groupDrawables = new HashMap<Integer, Drawable>();

    /**
     * Size-to-image sets keyed by place type id. Keys -1, -2 and -3 hold the favorite, no-icon and
     * my-place sets; the -2 set also has route sizes, so routes fall back to it too.
     */
    private Map<Integer, Map<ImageType, Image>> placeTypeMapIcons = new HashMap<Integer, Map<ImageType, Image>>();

    /**
     * Keyed by route icon type id, not by route id.
     */
    private Map<Integer, Map<ImageType, Image>> routeTypeImages = new HashMap<Integer, Map<ImageType, Image>>();

    /**
     * Keyed by place type id, with the -1, -2 and -3 main drawables preloaded.
     */
    private Map<Integer, Drawable> placeMainDrawables = new HashMap<Integer, Drawable>();

    /**
     * Filled only when a route type file actually yields a drawable.
     */
    private Map<Integer, Drawable> routeMainTypeDrawables = new HashMap<Integer, Drawable>();

    /**
     * Keyed by route id; a size mapped to null means the route's own file was already tried and
     * failed.
     */
    private Map<Integer, Map<ImageType, Image>> routePrivateMapIcons = new HashMap<Integer, Map<ImageType, Image>>();

    /**
     * Keyed by place id; a size mapped to null sends later lookups straight to the place-type
     * level.
     */
    private Map<Integer, Map<ImageType, Image>> placePrivateMapIcons = new HashMap<Integer, Map<ImageType, Image>>();

    /**
     * Holds the final result per route id, including the no-icon fallback, so each route's files
     * are read once.
     */
    private Map<Integer, Drawable> routePrivateMainDrawables = new HashMap<Integer, Drawable>();

    /**
     * Keyed by place id; a null value marks a place already searched without finding its own main
     * drawable.
     */
    private Map<Integer, Drawable> placePrivateMainDrawables = new HashMap<Integer, Drawable>();

    /**
     * Keys look like "12." or "12d." for tag 12. This cache and tagMapIcons are
     * ConcurrentHashMaps, while the tag methods are not synchronized.
     */
    private Map<String, Drawable> tagDrawables = new ConcurrentHashMap<String, Drawable>();

    private Map<Integer, Image> tagMapIcons = new ConcurrentHashMap<Integer, Image>();

    /**
     * Caller-chosen key to per-size images, used only by getMapImage; clearStorage leaves it
     * alone.
     */
    private Map<String, Map<ImageType, Image>> imageMaps = new HashMap<String, Map<ImageType, Image>>();

    public static IconsManager getInstance(Context _context) {
        if (manager == null) {
            manager = new IconsManager();
            // Uses the argument here rather than the static field, which is only assigned below.
            manager.loadStaticTypes(_context);
        }
        if (context == null) {
            context = _context;
        }
        if (fakeDrawable == null) {
            fakeDrawable = _context.getResources().getDrawable(
                    R.drawable.transparent);
        }

        return manager;
    }

    public synchronized Image getFavoriteImage(ImageType im) {
        // The -1 set holds MAIN, MEDIUM, NORMAL, SMALL and HIDDEN, so any other size returns null.
        Map<ImageType, Image> rm = placeTypeMapIcons.get(-1);
        return rm.get(im);
    }

    public synchronized Image getRouteMapIcon(MTRoute route, ImageType im) {
        Image ret = null;
        Map<ImageType, Image> rm = null;
        if (route != null && im != null) {
            // Caching and file lookups use the converted route size; only the null-argument branch
            // at the end uses im unchanged.
            ImageType type = ImageType.convertToRouteImageType(im);
            rm = routePrivateMapIcons.get(route.getId());
            if (rm == null) {
                rm = new HashMap<ImageType, Image>();
                routePrivateMapIcons.put(route.getId(), rm);
            }
            // The first lookup for this size reads the route's own file. A later lookup that finds
            // a stored null skips the file and goes to the type level.
            if (!rm.containsKey(type)) {

                ret = ImageType.findAndGetRouteIndividualImageFromFile(
                        route.getId(), type, route.getSimpleProgramMode());
                if (ret == null) {
                    // With no file for the exact size, the route's BIGGER_NORMAL drawable is cast
                    // to BitmapDrawable and converted to the requested size.
                    ret = ImageType.getImage((BitmapDrawable) ImageType
                            .getRouteDrawableFromFile(route.getId(),
                                    ImageType.BIGGER_NORMAL,
                                    route.getSimpleProgramMode()), type);
                }

                if (ret != null) {
                    ret = ImageType.scaleImage(ret, type);
                    rm.put(type, ret);
                    return ret;
                }
                // Nothing is stored except this null marker, so the route's own file is not read
                // again until clearStorage.
                rm.put(type, null);
            } else {
                ret = rm.get(type);
                if (ret != null) {
                    return ret;
                }
            }

            // check normal/small/medium images
            rm = routeTypeImages.get(route.getIconTypeId());
            if (rm == null) {
                rm = new HashMap<ImageType, Image>();
                routeTypeImages.put(route.getIconTypeId(), rm);
            }

            ret = rm.get(type);
            // Runs whenever the cached value is null. If the -2 set has no entry for this size,
            // null is stored and the whole search repeats on the next call.
            if (ret == null) {

                ret = ImageType
                        .findAndGetRouteTypeImageFromFile(route.getIconTypeId(),
                                type);
                if (ret == null) {
                    ret = ImageType
                            .getImage((BitmapDrawable) ImageType
                                    .getRouteTypeDrawableFromFile(
                                            route.getIconTypeId(),
                                            ImageType.BIGGER_NORMAL), type);
                }

                if (ret != null) {
                    ret = ImageType.scaleImage(ret, type);
                }
                if (ret == null) {
                    // Routes whose type has no image get the shared no-icon image for this route
                    // size.
                    ret = placeTypeMapIcons.get(-2).get(type); // get no icon
                }
                rm.put(type, ret);
            }
        } else {
            // A null route or size goes straight to the no-icon set; a null size simply returns
            // null from that HashMap.
            ret = placeTypeMapIcons.get(-2).get(im); // get no icon
        }
        return ret;
    }

    public synchronized Image getPlaceMapIcon(MTPlace place, ImageType im) {
        Image ret = null;
        Map<ImageType, Image> rm = null;
        if (place != null && im != null) {
            // trying icons for individual place
            rm = placePrivateMapIcons.get(place.getId());
            if (rm == null) {
                rm = new HashMap<ImageType, Image>();
                placePrivateMapIcons.put(place.getId(), rm);
            }
            // check file
            if (!rm.containsKey(im)) {
                // The individual file lookup is scoped by the place's original source mode, not by
                // the active mode used in getPlaceMainDrawable.
                SimpleProgramMode spm = place.getOrginalSourceProgramMode();
                Image image = ImageType.findAndGetPrivateImageFromFile(
                        place.getId(), im, spm);

                if (image != null) {
                    // Scaling happens once before caching, so cached images are already the size
                    // of im.
                    image = ImageType.scaleImage(image, im);
                    rm.put(im, image);
                    return image;
                } // IMPORTANT: leave null for further search flow, do not
                // put any default value here
                rm.put(im, null);
            } else {
                ret = rm.get(im);
                if (ret != null) {
                    return ret;
                }
            }

            // check normal/small/medium images
            rm = placeTypeMapIcons.get(place.getPlaceTypeId());
            if (rm == null) {
                rm = new HashMap<ImageType, Image>();
                placeTypeMapIcons.put(place.getPlaceTypeId(), rm);
            }

            ret = rm.get(im);
            if (ret == null) { // only when there is no image key in map
                // search in file
                Image image = ImageType.findAndGetImageFromFile(
                        place.getPlaceTypeId(), im);
                if (image == null) {
                    // With no size-specific file, the type's main drawable is cast to
                    // BitmapDrawable and converted to the requested size.
                    ret = ImageType.getImage(
                            (BitmapDrawable) getPlaceMainDrawable(place), im);
                } else {
                    ret = ImageType.scaleImage(image, im);
                }

                if (ret == null) {
                    // Favorites get the -3 set and others the -2 set. Because the result is cached
                    // per type id, whichever place of a type comes first decides the fallback for
                    // all places of that type.
                    if (place != null && place.isFavorite()) {
                        ret = placeTypeMapIcons.get(-3).get(im);
                    } else {
                        ret = placeTypeMapIcons.get(-2).get(im); // get no icon
                    }
                }
                rm.put(im, ret);
            }
        } else {
            ret = placeTypeMapIcons.get(-2).get(im); // get no icon
        }
        return ret;
    }

    private static final int ON_MAP_TAG_HEIGHT = 20; // px

    /**
     * Scales the plain (non-details) tag drawable to ON_MAP_TAG_HEIGHT pixels tall before
     * converting it. Only non-null results are cached, so a failed conversion is retried on every
     * call.
     */
    public Image getTagMapIcon(int tagId) {
        if (!tagMapIcons.containsKey(tagId)) {
            Image im = UiUtils.getImage(UiUtils.getScaleDrawableByHeight(
                    this.getTagDrawable(tagId), ON_MAP_TAG_HEIGHT), context);
            if (im != null) {
                tagMapIcons.put(tagId, im);
            }
        }
        return tagMapIcons.get(tagId);
    }

    public Drawable getTagDetailsDrawable(int tagId) {
        return getTagDrawable(tagId, true);
    }

    public Drawable getTagDrawable(int tagId) {
        return getTagDrawable(tagId, false);
    }

    public Drawable getTagDrawable(int tagId, boolean max) {
        // For tag 12 with max true, the key is "12d." and the file below is "12d.tag"; with max
        // false, they are "12." and "12.tag".
        String iconId = tagId + (max ? "d." : ".");
        Drawable dr = tagDrawables.get(iconId);
        if (dr == null) {
            File iconeFile = new File(DirUtils.FULL_TAGS_DIR, iconId + "tag");
            if (iconeFile.exists()) {
                dr = UiUtils.getDrawableFromFile(iconeFile, false);
            }
            if (dr == null) {
                // fall back to the plain tag icon when no details icon exists
                if (max) {
                    // The details icon falls back to the plain icon, which is itself cached under
                    // its own key.
                    dr = getTagDrawable(tagId);
                }
                if (dr == null) {
                    dr = fakeDrawable;
                }
            }
            // The result is cached even when it is fakeDrawable, so a missing file is not looked
            // for again until clearStorage(true).
            tagDrawables.put(iconId, dr);
        }

        return dr;
    }

    public synchronized Drawable getPlaceMainDrawable(MTPlace place) {
        Drawable ret = null;
        if (place == null) {
            ret = placeMainDrawables.get(-2); // get no icon
            return ret;
        }

        ImageType type;
        // Extra-large screens use BIGGER_MAIN, which is also rescaled to its height before caching
        // below.
        if (UiUtils.isXLarge()) {
            type = ImageType.BIGGER_MAIN;
        } else {
            type = ImageType.MAIN;
        }

        SimpleProgramMode spm = null;
        // spm is the place's own source mode when an active mode exists and differs from it, and
        // the active mode otherwise. It is null when mobiTripContext is null, or when it has no
        // active mode.
        if (mobiTripContext != null
                && mobiTripContext.getActivePlaceMode() != null
                && !place.getSourceProgramMode().equals(
                mobiTripContext.getActivePlaceMode())) {
            spm = place.getSourceProgramMode();
        } else if (mobiTripContext != null) {
            spm = mobiTripContext.getActivePlaceMode();
        }

        // trying icons for individual place
        // check file
        if (!placePrivateMainDrawables.containsKey(place.getId())) {

            Drawable drawable = null;
            if (spm != null) {
                drawable = ImageType.getPrivateDrawableFromFile(place.getId(),
                        type, spm);
            }

            if (drawable != null) {
                placePrivateMainDrawables.put(place.getId(), drawable);
                return drawable;
            } // IMPORTANT: leave null for further search flow, do not put any
            // default value here
            placePrivateMainDrawables.put(place.getId(), null);
        } else {
            ret = placePrivateMainDrawables.get(place.getId());
            if (ret != null) {
                return ret;
            }
        }

        ret = placeMainDrawables.get(place.getPlaceTypeId());
        if (ret == null) { // only when there is no image key in map
            // search in file
            ret = ImageType.getDrawableFromFile(place.getPlaceTypeId(), type);
            if (ret == null) {
                // The same per-type caching applies here: the first place of a type decides
                // between the -3 and -2 fallback for that type.
                if (place != null && place.isFavorite()) {
                    ret = placeMainDrawables.get(-3);
                } else {
                    ret = placeMainDrawables.get(-2); // get no icon
                }

            }
            if (type == ImageType.BIGGER_MAIN) {
                // Also rescales the sentinel fallback drawables, and stores the scaled copy under
                // this type id.
                ret = UiUtils.getScaleDrawableByHeight(ret,
                        ImageType.BIGGER_MAIN.getHeight());
            }
            placeMainDrawables.put(place.getPlaceTypeId(), ret);
        }
        return ret;
    }

    public synchronized Drawable getRouteMainDrawable(MTRoute route) {
        Drawable ret = null;

        if (route == null) {
            ret = placeMainDrawables.get(-2); // get no icon
            return ret;
        }

        ImageType type;
        // Chooses the drawable size in the same way as getPlaceMainDrawable.
        if (UiUtils.isXLarge()) {
            type = ImageType.BIGGER_MAIN;
        } else {
            type = ImageType.MAIN;
        }

        // trying icons for individual route
        ret = routePrivateMainDrawables.get(route.getId());
        // Any non-null value stops the search, and that includes a cached no-icon fallback.
        if (ret == null) {

            ret = ImageType.getRouteDrawableFromFile(route.getId(), type,
                    route.getSimpleProgramMode());
            if (ret == null) {
                // The type cache is checked only after the route's own file misses.
                ret = routeMainTypeDrawables.get(route.getIconTypeId());
                if (ret == null) {
                    ret = ImageType.getRouteTypeDrawableFromFile(
                            route.getIconTypeId(), type);
                }
                if (ret == null) {
                    // The fallback is not stored under the type id, so the type file is tried
                    // again for the next route of that type.
                    ret = placeMainDrawables.get(-2); // get no icon
                } else {
                    routeMainTypeDrawables.put(route.getIconTypeId(), ret);
                }
            }
            // Caches the route's result, even the fallback, so this route's files are not read
            // again.
            routePrivateMainDrawables.put(route.getId(), ret);
        }
        return ret;
    }

    public synchronized Drawable getGroupDrawable(GroupType groupType,
                                                  Context context) {
        // Cached per group id; on the first miss, UiUtils.isXLarge selects which file size is
        // searched.
        Drawable ret = groupDrawables.get(groupType.getId());
        if (ret == null) {
            // search in the file
            ret = ImageType.getGroupDrawableFromFile(groupType.getId(),
                    UiUtils.isXLarge());

            if (ret != null) {
                groupDrawables.put(groupType.getId(), ret);
            } else {
                // Stores the no-icon drawable under this group id, so later calls skip the file
                // search.
                ret = groupDrawables.get(-2); // no icon
                groupDrawables.put(groupType.getId(), ret);
            }

        }

        return ret;
    }

    public Image getMapImage(String key, File iconFile, ImageType imageType,
                             Context context) {

        if (!imageMaps.containsKey(key)) {
            imageMaps.put(key, new HashMap<ImageType, Image>());
        }

        Map<ImageType, Image> imageMap = imageMaps.get(key);
        // Rebuilds the image when the size is absent, cached as null, or backed by a recycled
        // bitmap, so stale bitmaps are reloaded transparently.
        if (!imageMap.containsKey(imageType)
                || imageMap.get(imageType) == null
                || (imageMap.get(imageType).getBitmap() != null && imageMap
                .get(imageType).getBitmap().isRecycled())) {

            Drawable dr = null;

            if (iconFile != null) {
                // Scales the file's drawable to a height taken from imageType.getWidth().
                dr = UiUtils.getScaleDrawableByHeight(
                        UiUtils.getDrawableFromFile(iconFile, false),
                        imageType.getWidth());
            } else {
                // With no file, the bundled unknown resource is used instead.
                dr = context.getResources().getDrawable(R.drawable.unknown);
            }
            imageMap.put(imageType, UiUtils.getImage(dr, context));
        }
        return imageMap.get(imageType);

    }

    public static Integer extrectIndivdualId(String file) {
        // Splits on every non-digit and returns the second piece. For "p12_m.png" the pieces are
        // "" and "12" (trailing empties dropped), giving 12. "12.png" gives one piece and null.
        // "ab12" gives an empty second piece, which makes Integer.valueOf throw
        // NumberFormatException.
        String[] all = file.split("\\D", 0);

        if (all.length > 1 && all[1] != null) {
            return Integer.valueOf(all[1]);
        }
        return null;
    }

    public synchronized void clearStorage(boolean withIcons, Context context) {

        // Recycles every live bitmap in the four Image caches before clearing them, so nothing
        // handed out earlier from these caches should be drawn afterwards.
        for (Map<ImageType, Image> dr : placeTypeMapIcons.values()) {
            for (Image im : dr.values()) {
                if (im != null && im.getBitmap() != null
                        && !im.getBitmap().isRecycled()) {
                    im.getBitmap().recycle();
                }
            }
        }
        placeTypeMapIcons.clear();

        for (Map<ImageType, Image> dr : placePrivateMapIcons.values()) {
            for (Image im : dr.values()) {
                if (im != null && im.getBitmap() != null
                        && !im.getBitmap().isRecycled()) {
                    im.getBitmap().recycle();
                }
            }
        }
        placePrivateMapIcons.clear();

        for (Map<ImageType, Image> dr : routePrivateMapIcons.values()) {
            for (Image im : dr.values()) {
                if (im != null && im.getBitmap() != null
                        && !im.getBitmap().isRecycled()) {
                    im.getBitmap().recycle();
                }
            }
        }
        routePrivateMapIcons.clear();

        for (Map<ImageType, Image> dr : routeTypeImages.values()) {
            for (Image im : dr.values()) {
                if (im != null && im.getBitmap() != null
                        && !im.getBitmap().isRecycled()) {
                    im.getBitmap().recycle();
                }
            }
        }
        routeTypeImages.clear();

        // Tag caches are dropped only on request; when withIcons is false, cached tag images and
        // drawables survive.
        if (withIcons) {
            for (Image im : tagMapIcons.values()) {
                if (im != null && im.getBitmap() != null
                        && !im.getBitmap().isRecycled()) {
                    im.getBitmap().recycle();
                }
            }
            tagMapIcons.clear();
            tagDrawables.clear();
        }

        // The drawable caches are cleared without recycling.
        routePrivateMainDrawables.clear();
        placePrivateMainDrawables.clear();
        groupDrawables.clear();
        placeMainDrawables.clear();
        routeMainTypeDrawables.clear();
        System.gc();
        // Restores the sentinel sets that getRouteMapIcon, getPlaceMapIcon and the main-drawable
        // lookups dereference without null checks.
        loadStaticTypes(context);
    }

    private void loadStaticTypes(Context context) {
        // Each block is guarded by containsKey, so repeated calls only fill in what is missing.
        if (!placeTypeMapIcons.containsKey(-1)) { // favorite
            PlaceType placeType = new PlaceType(-1, context.getString(
                    R.string.place_type_favorite_label));

            Map<ImageType, Image> map = new HashMap<ImageType, Image>();
            Map<ImageType, Image> rmap = new HashMap<ImageType, Image>(); // ignore ring image

            Drawable b = context.getResources().getDrawable(R.drawable.favb);
            map.put(ImageType.MAIN, UiUtils.convertToImage(b, false));
            // The MAIN drawable is also registered as the main drawable for this sentinel type id.
            placeMainDrawables.put(placeType.getTypeId(), b);

            Drawable m = context.getResources().getDrawable(R.drawable.favm);
            map.put(ImageType.MEDIUM, UiUtils.convertToImage(m, false));
            rmap.put(ImageType.MEDIUM, UiUtils.convertToImage(m, true));

            Drawable n = context.getResources().getDrawable(R.drawable.favn);
            map.put(ImageType.NORMAL, UiUtils.convertToImage(n, false));
            rmap.put(ImageType.NORMAL, UiUtils.convertToImage(n, true));

            Drawable s = context.getResources().getDrawable(R.drawable.favs);
            map.put(ImageType.SMALL, UiUtils.convertToImage(s, false));
            rmap.put(ImageType.SMALL, UiUtils.convertToImage(s, true));

            Drawable h = context.getResources().getDrawable(
                    R.drawable.transparent);
            map.put(ImageType.HIDDEN, UiUtils.convertToImage(h, false));
            rmap.put(ImageType.HIDDEN, UiUtils.convertToImage(h, true));

            placeTypeMapIcons.put(placeType.getTypeId(), map);
        }

        if (!placeTypeMapIcons.containsKey(-2)) { // no icon
            PlaceType placeType = new PlaceType(-2, context.getString(
                    R.string.place_type_unknown_label));
            Map<ImageType, Image> map = new HashMap<ImageType, Image>();

            Drawable b = context.getResources().getDrawable(R.drawable.unb);
            map.put(ImageType.MAIN, UiUtils.convertToImage(b, false));
            placeMainDrawables.put(placeType.getTypeId(), b);

            Drawable m = context.getResources().getDrawable(R.drawable.unm);
            map.put(ImageType.MEDIUM, UiUtils.convertToImage(m, false));
            // The no-icon set reuses the same drawables for route sizes, which the route map
            // fallbacks rely on.
            map.put(ImageType.MEDIUM_ROUTE, UiUtils.convertToImage(m, false));

            Drawable n = context.getResources().getDrawable(R.drawable.unn);
            map.put(ImageType.NORMAL, UiUtils.convertToImage(n, false));
            map.put(ImageType.NORMAL_ROUTE, UiUtils.convertToImage(n, false));

            Drawable s = context.getResources().getDrawable(R.drawable.uns);
            map.put(ImageType.SMALL, UiUtils.convertToImage(s, false));
            map.put(ImageType.SMALL_ROUTE, UiUtils.convertToImage(s, false));

            placeTypeMapIcons.put(placeType.getTypeId(), map);

        }

        // This set has no HIDDEN or route sizes, so those sizes return null for favorite places.
        if (!placeTypeMapIcons.containsKey(-3)) { // myplace
            PlaceType placeType = new PlaceType(-3, context.getString(
                    R.string.place_type_my_label));
            Map<ImageType, Image> map = new HashMap<ImageType, Image>();

            Drawable b = context.getResources().getDrawable(R.drawable.myplaceb);
            map.put(ImageType.MAIN, UiUtils.convertToImage(b, false));
            placeMainDrawables.put(placeType.getTypeId(), b);

            Drawable m = context.getResources().getDrawable(R.drawable.myplacem);
            map.put(ImageType.MEDIUM, UiUtils.convertToImage(m, false));

            Drawable n = context.getResources().getDrawable(R.drawable.myplacen);
            map.put(ImageType.NORMAL, UiUtils.convertToImage(n, false));

            Drawable s = context.getResources().getDrawable(R.drawable.myplaces);
            map.put(ImageType.SMALL, UiUtils.convertToImage(s, false));

            placeTypeMapIcons.put(placeType.getTypeId(), map);
        }

        // Group sentinels live in a separate map from the place sentinels; -2 here is what
        // getGroupDrawable falls back to.
        if (!groupDrawables.containsKey(-2)) { // no icon
            groupDrawables
                    .put(-2, context.getResources().getDrawable(R.drawable.unb));
        }

        if (!groupDrawables.containsKey(-7)) { // share
            groupDrawables.put(-7,
                    context.getResources().getDrawable(R.drawable.share));
        }

        if (!groupDrawables.containsKey(-8)) { // favorite
            groupDrawables.put(-8, context.getResources().getDrawable(
                    R.drawable.modefavorite));
        }

        if (!groupDrawables.containsKey(-6)) { // route collection
            groupDrawables.put(-6, context.getResources().getDrawable(
                    R.drawable.moderoutenbutton));
        }

        if (!groupDrawables.containsKey(-9)) { // my place
            groupDrawables.put(-9,
                    context.getResources().getDrawable(R.drawable.myplaceb));
        }

    }
}
