package com.valralor.mobitrip.agumentyreality;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera calls that older platforms lack.
 */
public class CameraCompatibility {

	/**
	 * Static helpers only.
	 */
	private CameraCompatibility() {
	}

	/**
	 * Preview sizes the camera supports. Fails (the caller falls back to a fixed size) where the
	 * platform cannot list them.
	 */
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
		// Any exception thrown here reaches the caller unhandled.
		return params.getSupportedPreviewSizes();
	}
}
