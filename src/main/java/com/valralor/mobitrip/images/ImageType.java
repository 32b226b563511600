/*
 * Defines the pixel sizes and one-letter file-name postfixes of place, route, group and private
 * icons, and builds icon file names as prefix + id + postfix + extension. The name builders feed
 * the loaders, which join a name to a directory from DirUtils or a program-mode path from
 * AppUtils, mostly check that the file exists, and decode it into an Android Drawable or a map
 * Image. The find... loaders retry with a larger size from getTypeUp when a file is missing. The
 * scaling helpers then resize loaded bitmaps to a constant's width and height.
 */
package com.valralor.mobitrip.images;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.places.PlaceType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRouteType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Height and width are equal for every constant. Several constants share a postfix: NORMAL,
 * NORMAL_ROUTE and BIGGER_NORMAL all use "n". So getPlaceIconName(5, BIGGER_NORMAL) and
 * getPlaceIconName(5, NORMAL) both give "i5n.igz", and the larger sizes differ only in how the
 * loaded bitmap is scaled.
 */
public enum ImageType {

	HIDDEN(1, 1, "h"),
	OUT_OF_RANGE(6, 6, "h"),
	MAIN(32, 32, "b"),
	NORMAL(24, 24, "n"),
	MEDIUM(12, 12, "m"),
	SMALL(6, 6, "s"),

	NORMAL_ROUTE(20, 20, "n"),
	MEDIUM_ROUTE(10, 10, "m"),
	SMALL_ROUTE(5, 5, "s"),
	
	/**
	 * The empty postfix gives names like "i5.igz", which getImageType cannot classify, so it
	 * returns null for them.
	 */
	PROGRAM(40,40, ""),
	
	BIGGER_MAIN(48, 48, "b"),
	BIGGER_NORMAL(32, 32, "n"),
	;

	private int height;
	private int width;
	private String postFix;

	public String getPostFix() {
		return postFix;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Returns ["s", "m", "n", "b"] in that order; "h" and the empty PROGRAM postfix are not
	 * included.
	 */
	public static List<String> getPostfix() {
		return Arrays.asList(new String[] { SMALL.getPostFix(), MEDIUM.getPostFix(), NORMAL.getPostFix(), MAIN.getPostFix() });
	}

	private ImageType(int height, int width, String postFix) {
		this.height = height;
		this.width = width;
		this.postFix = postFix;
	}

	/**
	 * MEDIUM and SMALL both jump straight to NORMAL, not one step at a time; all other constants
	 * come back unchanged. A null argument throws, because a switch on a null enum does.
	 */
	public static ImageType getTypeUp(ImageType fromImageType) {
		ImageType ret = fromImageType;
		switch (fromImageType) {
		case MEDIUM:
			ret = NORMAL;
			break;
		case SMALL:
			ret = NORMAL;
			break;
		case MEDIUM_ROUTE:
			ret = NORMAL_ROUTE;
			break;
		case SMALL_ROUTE:
			ret = NORMAL_ROUTE;
			break;
		}
		return ret;
	}

	/**
	 * Steps down one size: MAIN -> NORMAL -> MEDIUM -> SMALL and BIGGER_MAIN -> BIGGER_NORMAL ->
	 * MEDIUM. SMALL, the route types and the rest are returned as given.
	 */
	public static ImageType getTypeDown(ImageType fromImageType) {
		ImageType ret = fromImageType;
		switch (fromImageType) {
		case MAIN:
			ret = NORMAL;
			break;
		case NORMAL:
		case BIGGER_NORMAL:
			ret = MEDIUM;
			break;
		case MEDIUM:
			ret = SMALL;
			break;
		case BIGGER_MAIN:
			ret = BIGGER_NORMAL;
			break;
		}
		return ret;
	}

	/**
	 * The filename must contain a dot, since substring(0, -1) throws. Postfixes are tested in the
	 * order b, n, s, m against the text before the first dot. For example "p42b.igz" gives "p42b"
	 * and so MAIN, while "i7h.igz" matches none and gives null.
	 */
	public static ImageType getImageType(String filename) {
		ImageType ret = null;
		String name = filename.substring(0, filename.indexOf("."));
		if (name != null) {
			if (name.endsWith(MAIN.getPostFix())) {
				ret = MAIN;
			} else if (name.endsWith(NORMAL.getPostFix())) {
				ret = NORMAL;
			} else if (name.endsWith(SMALL.getPostFix())) {
				ret = SMALL;
			} else if (name.endsWith(MEDIUM.getPostFix())) {
				ret = MEDIUM;
			}
		}
		return ret;
	}

	private static String getGroupIconName(int groupId) {
		String ret = "g" + groupId;
		ret += ".igz";
		return ret;
	}

	public static String getPlaceIconName(MTRouteType routeType, ImageType imageType) {
		return getPlaceIconName(routeType.getId(), imageType);
	}

	/**
	 * Place icons are named by the type id, in the same "i<id><postfix>.igz" scheme as the int
	 * overload.
	 */
	private static String getPlaceIconName(PlaceType placeType, ImageType imageType) {
		return getPlaceIconName(placeType.getTypeId(), imageType);
	}
	
	/**
	 * For example typeId 3 with SMALL_ROUTE gives "3s.igzrt".
	 */
	public static String getRouteTypeIconName(int typeId, ImageType imageType) {
		return typeId + imageType.getPostFix() + ".igzrt";
	}

	/**
	 * Route-specific icons have no letter prefix, so route 12 with NORMAL_ROUTE gives "12n.igzr".
	 */
	public static String getRouteIndividualIconName(int routeId, ImageType imageType) {
		return routeId + imageType.getPostFix() + ".igzr";
	}

	public static String getPlaceIconName(int typeId, ImageType imageType) {
		return "i" + typeId + imageType.getPostFix() + ".igz";
	}

	/**
	 * Private place icons use a "p" prefix, so place 42 with MAIN gives "p42b.igz".
	 */
	public static String getPrivateIconName(int placeId, ImageType imageType) {
		return "p" + placeId + imageType.getPostFix() + ".igz";
	}

	/**
	 * There is no existence check here, so a missing file is left to UiUtils.getDrawableFromFile
	 * to handle.
	 */
	public static Drawable getDrawableFromFile(int id, ImageType imageType) {
		String iconName = DirUtils.APPLICATION_ICONS_DIR + "/";
		iconName += getPlaceIconName(id, imageType);
		return UiUtils.getDrawableFromFile(new File(iconName), false);
	}
	
	public static BitmapDrawable getPrivateDrawableFromFile(int placeId, ImageType imageType, SimpleProgramMode simpleProgramMode) {
		BitmapDrawable ret = null;
		String filename = getPrivateIconName(placeId, imageType);
		if (isCorrectPrivateIconName(filename)) {
			ImageType fileImageType = getImageType(filename);
			// Only names ending in the "b" postfix pass this check, so BIGGER_MAIN reads the same
			// file as MAIN and every other size returns null.
			if(fileImageType.equals(ImageType.MAIN)){
				File file = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, simpleProgramMode) , filename);
				if (file.exists()) {
					ret = (BitmapDrawable) UiUtils.getDrawableFromFile(file, false);
				}
			}		
		}		
		return ret;
	}
	
	/**
	 * Splitting on non-digits needs at least two pieces, and the name must end in a known postfix.
	 * A PROGRAM or HIDDEN name therefore fails because getImageType returns null for it.
	 */
	private static boolean isCorrectPrivateIconName(String filename) {
		// splits "p4567890b.igz" -> [, 4567890]
		String[] strings = filename.split("\\D", 0);
		ImageType imageType = getImageType(filename);
		return (strings.length > 1 && strings[1] != null) && imageType != null;
	}

	public static BitmapDrawable getPrivateDrawableFromFile(String filename) {
		if (isCorrectPrivateIconName(filename)) {
			ImageType imageType = getImageType(filename);
			if (imageType.equals(ImageType.MAIN)) {	
				// Unlike the overload above, this one reads from the fixed private-icons
				// directory, not from a program-mode path.
				String fullName = DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR + "/" + filename;
				File file = new File(fullName);
				if (file.exists()) {	
					return (BitmapDrawable) Drawable.createFromPath(fullName);
				}
			}			
		}		
		return null;
	}

	/**
	 * Returns null when the route icon file is absent.
	 */
	public static Drawable getRouteDrawableFromFile(int id, ImageType imageType, SimpleProgramMode simpleProgramMode) {
		String iconName = AppUtils.getProgramPath(DirUtils.APPLICATION_ICONS_DIR_ROUTE, simpleProgramMode);
		iconName += "/" + getRouteIndividualIconName(id, imageType);
		
		File file = new File(iconName);
		if (file.exists()) {
			return Drawable.createFromPath(iconName);
		} 
		return null;
	}

	public static Drawable getRouteTypeDrawableFromFile(int id, ImageType imageType) {
		String iconName = DirUtils.APPLICATION_ICONS_DIR;
		iconName += "/" + getRouteTypeIconName(id, imageType);
		
		File file = new File(iconName);
		if (file.exists()) {
			return Drawable.createFromPath(iconName);
		} 
		return null;
	}
	
	public static Image getRouteImageFromFile (int id, ImageType imageType, SimpleProgramMode simpleProgramMode) {
		String iconName = AppUtils.getProgramPath(DirUtils.APPLICATION_ICONS_DIR_ROUTE, simpleProgramMode);
		iconName += "/" + getRouteIndividualIconName(id, imageType);
		
		Image image = null;
		// BIGGER_NORMAL shares the "n" file with NORMAL_ROUTE, so that file is loaded and scaled
		// to a height of 32. Every other type is decoded as stored.
		if (imageType != ImageType.BIGGER_NORMAL) {
			image = UiUtils.getImage(new File(iconName));
		} else {
			Bitmap resizeBitmap  = ((BitmapDrawable)UiUtils.getScaleDrawableByHeight(
					UiUtils.getDrawableFromFile(new File(iconName), false), ImageType.BIGGER_NORMAL.getHeight())).getBitmap();
			image = new Image(resizeBitmap); 
		}
		
		return image;
	}
	
	/**
	 * Scales while keeping the aspect ratio, so the shorter side becomes the type's size. A null
	 * type or image is returned unchanged.
	 */
	public static Image scaleImage (Image image, ImageType type) {
		if (type == null || image == null) {
			return image;
		}
		int width = type.getWidth();
		int height = type.getHeight();
		if (image.getHeight() > image.getWidth()) {
			// For example a 20x40 (width x height) image with NORMAL gives height 40*24/20 = 48
			// and width 24. A 40x20 image gives width 48 and height 24. Integer division truncates
			// the result.
			height = image.getHeight() * type.getWidth() / image.getWidth();
		} else {
			width = image.getWidth() * type.getHeight() / image.getHeight();
		}
		try {
			// An image already at the type's exact size is returned as the same object, without
			// copying.
			if(image.getHeight() != type.getHeight() || image.getWidth() != type.getWidth()) {
				image = Image.createImage(Bitmap.createScaledBitmap(image.getBitmap(), width, height, true));
			} 
		} catch (Throwable t) {
			// Any failure during scaling is logged and yields null instead of propagating.
			MTLog.e(AppUtils.getTag(ImageType.class), "Image error: " + type.name(), t); 
			image = null;
		}
		return image;
	}
	
	/**
	 * Unlike scaleImage, this stretches to the exact width and height and ignores the aspect
	 * ratio. A null drawable or a null bitmap gives null.
	 */
	public static Image getImage(BitmapDrawable drawable, ImageType type) {
		Image ret = null;
		try {
			if (drawable != null && drawable.getBitmap() != null) {
				Bitmap bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), type.getWidth(), type.getHeight(), true);
				ret = Image.createImage(bitmap);
			}
		} catch (Throwable t) {
			MTLog.e(AppUtils.getTag(ImageType.class), "Image error: " + type.name(), t); 
		}
		return ret;
	}

	/**
	 * Walks up one size step per missing file, SMALL -> NORMAL; NORMAL and NORMAL_ROUTE stop the
	 * walk. getTypeUp leaves MAIN, BIGGER_* and ROUTE types unchanged, so a missing file for those
	 * also ends the walk.
	 */
	public static Image findAndGetPrivateImageFromFile(int placeId, ImageType type, SimpleProgramMode simpleProgramMode) {
		Image image = null;
		// Without a program mode no lookup is attempted and null is returned.
		if(simpleProgramMode != null) {
			String filename = getPrivateIconName(placeId, type);
			if (isCorrectPrivateIconName(filename)) {
				File file = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, simpleProgramMode), filename);
				if (file.exists()) {
					image = UiUtils.getImage(file);
				} else if (type != ImageType.NORMAL && type != ImageType.NORMAL_ROUTE && getTypeUp(type) != type){
					image = findAndGetPrivateImageFromFile(placeId, getTypeUp(type), simpleProgramMode);
				}
			}
		}
		return image;
	}
	
	public static Image findAndGetRouteTypeImageFromFile(int typeId, ImageType type) {
		File file = new File(DirUtils.APPLICATION_ICONS_DIR, getRouteTypeIconName(typeId, type));
		if (file.exists()) {
			return UiUtils.getImage(file);
		} else {
			if (type != ImageType.NORMAL && type != ImageType.NORMAL_ROUTE && getTypeUp(type) != type) {
				return findAndGetRouteTypeImageFromFile(typeId, getTypeUp(type));
			} else {
				return null;
			}
		}
	}
	
	public static Image findAndGetRouteIndividualImageFromFile(int routeId, ImageType type, SimpleProgramMode simpleProgramMode) {
		File file = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_ICONS_DIR_ROUTE,simpleProgramMode), 
				getRouteIndividualIconName(routeId, type));
		if (file.exists()) {
			return UiUtils.getImage(file);
		} else {
			// The stop condition here lists BIGGER_NORMAL instead of testing getTypeUp. For
			// example a missing SMALL_ROUTE file retries NORMAL_ROUTE, which ends the walk if it
			// is also missing.
			if (type != ImageType.NORMAL && type != ImageType.NORMAL_ROUTE && type != ImageType.BIGGER_NORMAL) {
				return findAndGetRouteIndividualImageFromFile(routeId, getTypeUp(type), simpleProgramMode);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * This follows the same upward fallback as the private lookup, for the "i<typeId>" place icons
	 * in the shared icons directory.
	 */
	public static Image findAndGetImageFromFile(int typeId, ImageType type) {
		String iconName = DirUtils.APPLICATION_ICONS_DIR + "/";
		iconName += getPlaceIconName(typeId, type);
		
		File file = new File(iconName);
		if (file.exists()) {
			return UiUtils.getImage(file);
		} else {
			if (type != ImageType.NORMAL && type != ImageType.NORMAL_ROUTE && getTypeUp(type) != type) {
				return findAndGetImageFromFile(typeId, getTypeUp(type));
			} else {
				return null;
			}
		}
	}

	public static String getFileForGroup(int groupId) {
		return DirUtils.APPLICATION_ICONS_DIR + "/" + getGroupIconName(groupId);
	}

	/**
	 * Yields one path per constant (12 in all), so the list repeats paths for shared postfixes;
	 * for example "i7n.igz" appears three times.
	 */
	public static List<String> getFilesForType(int typeId) {
		List<String> ret = new ArrayList<String>();
		ImageType[] types = ImageType.values();
		for (ImageType imageType : types) {
			ret.add(DirUtils.APPLICATION_ICONS_DIR + "/" + getPlaceIconName(typeId, imageType));
		}
		return ret;
	}

	/**
	 * The parameter is used as a group id, so the file read is "g<typeId>.igz".
	 */
	public static Drawable getGroupDrawableFromFile(int typeId, boolean xLargeScreen) {
		String iconName = DirUtils.APPLICATION_ICONS_DIR + "/";
		iconName += getGroupIconName(typeId);
		BitmapDrawable drawable = (BitmapDrawable) UiUtils.getDrawableFromFile(new File(iconName), false);
		if (drawable == null) {
			return null;
		} else if (xLargeScreen) {
			Bitmap resizeBitmap = drawable.getBitmap();
			// Both dimensions are multiplied by UiUtils.XLARGE_SCALE and truncated to int.
			resizeBitmap = Bitmap.createScaledBitmap(resizeBitmap, (int)(resizeBitmap.getWidth() * UiUtils.XLARGE_SCALE), (int)(resizeBitmap.getHeight() * UiUtils.XLARGE_SCALE), true);
			drawable = new BitmapDrawable(resizeBitmap);
		}
		return drawable;
	}

	/**
	 * A 1x1 image with alpha processing on, whose single pixel value has the low 24 bits set and
	 * the top byte zero. It matches the HIDDEN size.
	 */
	public static Image hiddenImage = Image.createRGBImage(new int[]{0xff<<16 | 0xff<<8 | 0xff}, 1, 1, true);

	/**
	 * Maps NORMAL, MEDIUM and SMALL to their route counterparts; any other constant is returned as
	 * given.
	 */
	public static ImageType convertToRouteImageType(ImageType imageType) {
		ImageType ret = imageType;
		switch (imageType) {
        case NORMAL: ret = NORMAL_ROUTE; break;  
        case MEDIUM: ret = MEDIUM_ROUTE; break; 
        case SMALL: ret = SMALL_ROUTE; break; 
		}
		return ret;
	}


}
