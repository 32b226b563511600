/*
 * Lists the two directions a route can be tracked in, each holding a string resource id for its
 * localized title. getTraceDirection maps true to TO_END and false to TO_BEGIN, and getEnumObjects
 * returns both constants in declaration order as a new array on each call.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

/***
 * Direction of track on route
 * 
 *
 */
public enum MTTraceDirection implements ConfigurableEnum{

	TO_END(R.string.route_track_to_end),
	TO_BEGIN(R.string.route_track_to_begin);
	
	/***
	 * Resource id to the title
	 */
	private int titleId;
	
	
	private MTTraceDirection(int titleId){
		this.titleId = titleId;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(this.titleId);
	}
	
	public static MTTraceDirection getTraceDirection(boolean toEnd){
		return (toEnd) ? TO_END : TO_BEGIN;
	}

	@Override
	public ConfigurableEnum[] getEnumObjects() {
		return new ConfigurableEnum[]{TO_END,TO_BEGIN};
	}
	

}
