/*
 * Defines start/stop tracking for orientation sources, with a factory that returns an
 * ExtendedCompassManager when the system sensor service exists.
 */
package com.valralor.mobitrip.compass;

import android.content.Context;
import android.hardware.SensorManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;

public abstract class OrientationManager implements ConfigurationListener{

    public abstract void stopTracking();
    
    public abstract void startTracking();

    /**
     * Returns null when no SensorManager is available, so callers must check the result; both
     * outcomes are logged under the CompassManager tag.
     */
    public static OrientationManager getOrientationManager(MobiTripContext mobiTripContex, Context context){
        OrientationManager om = null;
        SensorManager parent = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (parent != null){
            MTLog.w(AppUtils.getTag(CompassManager.class), "There compass service found");
            om = new ExtendedCompassManager(parent, mobiTripContex, context);
        } else {
            MTLog.w(AppUtils.getTag(CompassManager.class), "There is no compass service");
        }
        
        return om;
    }
}
