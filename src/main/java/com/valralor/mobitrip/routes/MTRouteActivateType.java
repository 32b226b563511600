/*
 * Lists the ways a route can be activated, each titled from a string resource. getMainTypes and
 * getEnumObjects offer the same three choices, TO_BEGIN, TO_END and TO_NEAREST, leaving out
 * CONTINOUE and TO_TAPPED.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

import java.util.ArrayList;
import java.util.List;

public enum MTRouteActivateType implements ConfigurableEnum {
	
	CONTINOUE(R.string.route_track_continouse),
	TO_BEGIN(R.string.route_track_to_begin),
	TO_END(R.string.route_track_to_end),
	TO_NEAREST(R.string.route_track_to_nearest),
	TO_TAPPED(R.string.route_track_to_tapped);
	
	private static List<MTRouteActivateType> mainTypes = new ArrayList<MTRouteActivateType>();
	static {
		mainTypes.add(TO_BEGIN);
		mainTypes.add(TO_END);
		mainTypes.add(TO_NEAREST);
	}
	private int titleId;
	MTRouteActivateType(int titleId) {
		this.titleId = titleId;
	}
	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(titleId);
	}
	
	/**
	 * Returns a new list each call, so callers can change it without touching the shared static
	 * list.
	 */
	public static List<MTRouteActivateType> getMainTypes() {
		return new ArrayList<MTRouteActivateType>(mainTypes);
	}
	
	@Override
	public ConfigurableEnum[] getEnumObjects() {
		return new ConfigurableEnum[]{TO_BEGIN, TO_END, TO_NEAREST};
	}

}
