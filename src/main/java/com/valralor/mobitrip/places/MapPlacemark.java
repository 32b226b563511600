/*
 * Draws one place as a square map marker whose size follows the map zoom and the shared trip
 * state, and offers static helpers that pick icon sizes and bitmaps for places, routes and
 * augmented-reality views. The size getters call update, which caches the current zoom and pixel
 * size and drops the cached image whenever either changes. paint then loads the image lazily and
 * draws it, greyed out when the place is off the active route, and adds a tag or favorite badge.
 * update, setPlace and paint synchronize on the instance because they share that cache.
 */
package com.valralor.mobitrip.places;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.nutiteq.components.Placemark;
import com.nutiteq.wrappers.Graphics;
import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.maps.Transformation;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.routes.MTRoute;

public class MapPlacemark implements Placemark {

	private MTPlace place;
		
	private Context context;
	
	private Transformation transformation;
    
	/**
	 * Minus one here and in lastSize means no size is cached; update, setPlace and the route check
	 * reset both together with image.
	 */
	private int lastZoom = -1;
	
	private int lastSize = -1;
	
	private Image image;
	
	private Paint monochromaticPaint;
	
	/**
	 * Whether an active route existed at the last update; a change forces the cache to be rebuilt.
	 */
	private boolean routeActive = false;
	
    private MobiTripContext mobiTripContext;
	
	public MapPlacemark(MTPlace place, Transformation transformation, MobiTripContext mobiTripContext, Context context) {
		super();
		this.place = place;
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.transformation = transformation;
		
		// A colour matrix with zero saturation turns drawn pixels grey; paint uses it for places
		// that are not on the active route.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		monochromaticPaint = new Paint();
		monochromaticPaint.setColorFilter(cf);
	}

	@Override
	public int getAnchorX(int mapZoom) {
		update(mapZoom);
		// The anchor is the centre of the square marker, so a side of 32 gives 16 on both axes.
		return lastSize / 2;
	}

	@Override
	public int getAnchorY(int mapZoom) {
		update(mapZoom);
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
	
	private synchronized void update(int mapZoom) {
		// True only when the presence of an active route has flipped since the last call, so the
		// cached size and image are cleared before sizing.
		if(routeActive && mobiTripContext.getActiveRoute() == null || !routeActive && mobiTripContext.getActiveRoute() != null) {
			routeActive = mobiTripContext.getActiveRoute() != null;
			lastZoom = -1;
			lastSize = -1;
			image = null;
		}
		// The azimuth or mark place always uses the NORMAL size.
		boolean azimuthOrMark = mobiTripContext.getAzimuthPlace() != null && mobiTripContext.getAzimuthPlace().equals(place)
				|| mobiTripContext.getMarkPlace() != null && mobiTripContext.getMarkPlace().equals(place);
		// The getters return lastSize as both width and height, so this one number is the side of
		// a square marker.
		int size = azimuthOrMark ? ImageType.NORMAL.getHeight() : getImageType(place, mapZoom, mobiTripContext).getWidth();
		// if zoom or size changed or no data, regenerate image
		if(mapZoom != lastZoom || lastSize == -1 || size != lastSize){
			// A hidden map still gets the size of ImageType.HIDDEN here, unless this is the azimuth or mark place.
			lastSize = size;
			
			lastZoom = mapZoom;
			// if previously retrieved image does not match, regenerate
			image = null;
		}
		
	}
	
	/**
	 * Clearing the cache here makes the next update and paint rebuild size and image for the new
	 * place.
	 */
	public synchronized void setPlace(MTPlace place) {
		this.place = place;
		lastZoom = -1;
		lastSize = -1;
		image = null;
	}
	
	/**
	 * True only when a route is active and its place ids lack this place's id; with no active
	 * route nothing is greyed.
	 */
	public static boolean isMonochromatic(MTPlace place, MobiTripContext mobiTripContext) {
		return mobiTripContext.getActiveRoute() != null && !mobiTripContext.getActiveRoute().getPlacesIds().contains(place.getId());
	}
	
	public static ImageType getImageType(MTPlace place, int mapZoom, MobiTripContext mobiTripContext) {
		
		// Hiding takes precedence, then the azimuth or mark place is NORMAL, and only otherwise
		// does the zoom rule apply.
		return mobiTripContext.isHide() ? ImageType.HIDDEN :
			mobiTripContext.getAzimuthPlace() != null && mobiTripContext.getAzimuthPlace().equals(place)
					|| mobiTripContext.getMarkPlace() != null && mobiTripContext.getMarkPlace().equals(place)
					? ImageType.NORMAL :
			// default calculation
			getImageType(mapZoom, place.getZoomLevel());
	}
	
	public static ImageType getImageType(int mapZoom, int placeZoom) {
		ImageType imageType;
		
		int dataZoom = MapUtils.toDataZoom(mapZoom);
		
		// For place zoom 10: data zoom 12 or more gives SMALL, 11 gives MEDIUM, 10 or lower gives
		// NORMAL.
		if(dataZoom > placeZoom + 1) {
			imageType = ImageType.SMALL;
		} else if(dataZoom > placeZoom) {
			imageType = ImageType.MEDIUM;
		} else {
			imageType = ImageType.NORMAL;
		}
		
		return imageType;
	}
	
	@Override
	public synchronized void paint(Graphics g, int x, int y, int mapZoom) {
		ImageType imageType = getImageType(place, mapZoom, mobiTripContext);
		if(imageType != ImageType.HIDDEN) {
			
			// The image is reused until update clears it after a zoom, size, place or route
			// change.
			if(image == null) {
				image = getImage(place, imageType, context);
			}
			
			g.drawImage(
					image, 
					x, 
					y,
					20,
					transformation.getRotateAngle(),
					isMonochromatic(place, mobiTripContext) ? monochromaticPaint : null);

			// tag on map
			if(!place.isFavorite() && place.getOnMapTag() != null && imageType == ImageType.NORMAL) {
				// The tag badge is drawn only for non-favorite places at NORMAL size, offset by
				// half the marker side from the drawing point.
				Image tagIcon = IconsManager.getInstance(context).getTagMapIcon(place.getOnMapTag().intValue());
				
				g.drawImage(tagIcon,
						x + lastSize / 2,
						y + lastSize / 2,
						20);
			}
			// Favorites that are not own places get a badge whose size comes from imageType
			// through ImageType.getTypeDown, at the same offset.
			if(place.isFavorite() && !place.isMyplace()) {
				g.drawImage(IconsManager.getInstance(context).getFavoriteImage(ImageType.getTypeDown(imageType)),
						x + lastSize / 2,
						y + lastSize / 2,
						20);
			}
			
		}
	}
	
	
	public static Bitmap getArBitamp(MTPlace place, int distance, MobiTripContext mobiTripContext, Context context) {
		Bitmap bitmap = null;
		switch(mobiTripContext.getArMode()) {
		case STREET:
			bitmap = ((BitmapDrawable) IconsManager.getInstance(context).getPlaceMainDrawable(place)).getBitmap();
			break;
		default: 
			// Outside STREET mode the AR range is split in thirds with integer division: for a
			// range of 300, distances up to 100 use the main drawable, up to 200 the NORMAL icon,
			// and beyond that the MEDIUM icon.
			if(distance <= mobiTripContext.getArMode().getDistance() / 3) {
				bitmap = ((BitmapDrawable) IconsManager.getInstance(context).getPlaceMainDrawable(place)).getBitmap();
			} else if(distance <= mobiTripContext.getArMode().getDistance() * 2 / 3) {
				bitmap = IconsManager.getInstance(context).getPlaceMapIcon(place, ImageType.NORMAL).getBitmap();
			} else {
				bitmap = IconsManager.getInstance(context).getPlaceMapIcon(place, ImageType.MEDIUM).getBitmap();
			}
			break;
		}
		
		return bitmap;
	}
	
	public static Bitmap getRouteBitmap(MTRoute route, int mapZoom, boolean beginOrEnd, Context context) {
		ImageType imageType = getImageType(route, mapZoom, beginOrEnd);
		return IconsManager.getInstance(context).getRouteMapIcon(route, imageType).getBitmap();
	}

	
	private static ImageType getImageType(MTRoute route, int mapZoom, boolean beginOrEnd) {
		ImageType imageType = null;
		
		int dataZoom = MapUtils.toDataZoom(mapZoom);
		
		// With route zoom type 10: data zoom up to 9 gives BIGGER_NORMAL or NORMAL, 10 gives
		// NORMAL or MEDIUM, 11 or 12 gives MEDIUM or SMALL, the first of each pair for a begin or
		// end point, and 13 or more gives SMALL.
		if(dataZoom <= route.getRouteZoomTypeId() - 1) {
			imageType = beginOrEnd ? ImageType.BIGGER_NORMAL : ImageType.NORMAL;
		} else if(dataZoom <= route.getRouteZoomTypeId()) {
			imageType = beginOrEnd ? ImageType.NORMAL : ImageType.MEDIUM;
		} else if(dataZoom <= route.getRouteZoomTypeId() + 2) {
			imageType = beginOrEnd ? ImageType.MEDIUM : ImageType.SMALL;
		} else {
			imageType = ImageType.SMALL;
		}
		return imageType;
	}
	
	
	public static Image getImage(MTPlace place, ImageType imageType, Context context) {
		Image image;

		switch(imageType) {
		// HIDDEN and OUT_OF_RANGE share the hidden image; the default branch serves NORMAL and any
		// other type, such as BIGGER_NORMAL, with the NORMAL icon.
		case HIDDEN: image = ImageType.hiddenImage ; break;
		case OUT_OF_RANGE: image = ImageType.hiddenImage; break;
		case MEDIUM: image = IconsManager.getInstance(context).getPlaceMapIcon(place, ImageType.MEDIUM); break;
		case SMALL: image = IconsManager.getInstance(context).getPlaceMapIcon(place, ImageType.SMALL); break;
		default: image = IconsManager.getInstance(context).getPlaceMapIcon(place, ImageType.NORMAL);
		}
		return image;
	}
	
}
