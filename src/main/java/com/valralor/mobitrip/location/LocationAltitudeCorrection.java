package com.valralor.mobitrip.location;

import com.nutiteq.components.WgsPoint;

/**
 * The same value is returned for every point. The argument is not used.
 */
public class LocationAltitudeCorrection {

	// Fixed correction, the position is not taken into account
	public double getLocationAltitudeCorrection(WgsPoint wgsChangePoint) {
		return -40;					
		
	}

}
