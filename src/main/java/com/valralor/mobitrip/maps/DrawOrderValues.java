/*
 * Gives each map place a draw-order rank, a fixed integer per constant. getDrawOrderValue picks
 * the rank from the active azimuth, the favourite flag, membership in the active route and the
 * placemark image type at the current zoom.
 */
package com.valralor.mobitrip.maps;

import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.MapPlacemark;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Objects;

public enum DrawOrderValues {
	
	BELOW(-1),  
	POLYGON(1), 
	ACTIVE_POLYGON(2), 
	ROUTE(4), 
	NORMAL(6),
	NORMAL_WITH_ICON(7),
	NORMAL__DISTINGUSIG(8), 
	EVENT(12), 	
	MEDIUM(16), 
	MEDIUM_WITH_ICON(17), 
	MEDIUM__DISTINGUSIG(18), 
	SMALL(20), 
	SMALL_WITH_ICON(21), 
	SMALL_DISTINGUSIG(22), 
	ACTIVE_ROUTE(25), 
	PART_OF_ROUTE(26), 
	FAVORITE(28), 
	AZIMUTH(30);
	
	private int orderValue = 0;
	
	private DrawOrderValues(int orderValue){
		this.orderValue = orderValue;
	}

	public int getOrderValue() {
		return orderValue;
	}
	
	/**
	 * Checks run in priority order: the azimuth target first, then favourites, then places in the
	 * active route; only after those does the image type decide. Within a size, distinguished
	 * beats a private icon. For example, a distinguished MEDIUM place gets 18 rather than 17.
	 * Image types not listed fall back to EVENT (12) for an MTEvent and to NORMAL (6) otherwise.
	 */
	public static DrawOrderValues getDrawOrderValue(MTPlace mtPlace, MobiTripContext mobiTripContext){
		DrawOrderValues ret;
		if (Objects.eq(mobiTripContext.getActiveAzimuth(), mtPlace)){
			ret = AZIMUTH;
			
		}else if(mtPlace.isFavorite()){
			ret = FAVORITE;

		}else if(mobiTripContext.getActiveRoute() !=null && mobiTripContext.getActiveRoute().getPlacesIds().contains(mtPlace.getId())){
			ret = PART_OF_ROUTE;
			
		}else{
			switch (MapPlacemark.getImageType(mtPlace, mobiTripContext.getZoomValue(), mobiTripContext)) {
			case HIDDEN:
				ret = BELOW;
				break;
			case NORMAL:case NORMAL_ROUTE:
				ret = mtPlace.isDistinguished()? NORMAL__DISTINGUSIG: 
					mtPlace.hasPrivateIcon()? NORMAL_WITH_ICON: NORMAL;
				break;
			case MEDIUM:case MEDIUM_ROUTE:
				ret = mtPlace.isDistinguished()? MEDIUM__DISTINGUSIG: 
					mtPlace.hasPrivateIcon()? MEDIUM_WITH_ICON: MEDIUM;
				break;
			case SMALL:case SMALL_ROUTE:
				ret = mtPlace.isDistinguished()? SMALL_DISTINGUSIG: 
					mtPlace.hasPrivateIcon()? SMALL_WITH_ICON: SMALL;
				break;
			default:
				ret = mtPlace instanceof MTEvent? EVENT: NORMAL;
				break;
			}
		}
		return ret;
	}
}
