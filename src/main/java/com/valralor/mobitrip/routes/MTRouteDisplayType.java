/*
 * Two route display choices, each tied to a string resource id that getTitle resolves through a
 * Context.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

public enum MTRouteDisplayType implements ConfigurableEnum {

    FULL(R.string.routes_waypoint_route_display_type_full), LIMITTED(
            R.string.routes_waypoint_route_display_type_limitted);

    private int title;

    private MTRouteDisplayType(int title) {
        this.title = title;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(title);
    }

    @Override
    public ConfigurableEnum[] getEnumObjects() {
        // Returns a new array on each call, with FULL first.
        return new ConfigurableEnum[] { FULL, LIMITTED };
    }

}
