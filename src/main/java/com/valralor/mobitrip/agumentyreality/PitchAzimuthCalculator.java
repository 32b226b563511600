/*
 * Derives a compass azimuth from a device rotation matrix into one static value, kept under a
 * class-level lock. The forward axis is x outside AR mode and y in AR mode.
 */
package com.valralor.mobitrip.agumentyreality;

import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.WorkMode;

public class PitchAzimuthCalculator {
	private static final Vector looking = new Vector();
	private static final float[] lookingArray = new float[3];
	
	
	private static volatile float azimuth = 0;
	
	private PitchAzimuthCalculator() {
	}

	/**
	 * @return the azimuth
	 */
	public static synchronized float getAzimuth() {
		return azimuth;
	}
	
	public static synchronized void calcPitchBearing(Matrix rotationM, WorkMode mode) {		
		if (rotationM == null) {
			return;
		}
		looking.set(0, 0, 0);
		// The matrix is transposed in place and transposed back at the end, so the caller's matrix
		// is left as it was.
		rotationM.transpose();
		if(mode != WorkMode.AR) {
			looking.set(1, 0, 0);
		} else {
			looking.set(0, 1, 0);
		}
		
		looking.prod(rotationM);
		looking.get(lookingArray);
		// The angle comes from the x and z components; adding 360 before the modulo maps -30 to
		// 330.
		azimuth = (360f + MapUtils.getAngle(0f, 0f, lookingArray[0], lookingArray[2])) % 360;
		
		rotationM.transpose();
	}
	
}
