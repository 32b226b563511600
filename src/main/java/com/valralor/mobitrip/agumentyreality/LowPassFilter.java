package com.valralor.mobitrip.agumentyreality;

/**
 * Adaptive low-pass filter for sensor readings: small changes (noise) are smoothed strongly,
 * large changes (real movement) are followed quickly.
 */
public class LowPassFilter {
	/**
	 * Share of the new reading taken while the change stays below low.
	 */
	private static final float ALPHA_STEADY = 0.1f;
	/**
	 * Share of the new reading taken once the change reaches high.
	 */
	private static final float ALPHA_MOVING = 0.9f;

	private LowPassFilter() {
	}

	/**
	 * Returns a new array with previous moved towards current. How far depends on the size of the
	 * change, the length of current - previous: up to low it moves by ALPHA_STEADY, from high on
	 * by ALPHA_MOVING, and in between by a share rising linearly from one to the other.
	 */
	public static float[] filter(float low, float high, float[] current, float[] previous) {
		float change = 0;
		// previous must be at least as long as current; extra elements of previous are ignored.
		for (int i = 0; i < current.length; i++) {
			float d = current[i] - previous[i];
			change += d * d;
		}
		change = (float) Math.sqrt(change);

		float alpha;
		if (change <= low) {
			alpha = ALPHA_STEADY;
		} else if (change >= high) {
			alpha = ALPHA_MOVING;
		} else {
			// Reached only when low < change < high, so high - low is positive. Example: low 1,
			// high 3, change 2 gives 0.1 + 0.8 * 0.5 = 0.5.
			alpha = ALPHA_STEADY + (ALPHA_MOVING - ALPHA_STEADY) * (change - low) / (high - low);
		}

		// previous is never written.
		float[] result = new float[current.length];
		for (int i = 0; i < current.length; i++) {
			result[i] = previous[i] + alpha * (current[i] - previous[i]);
		}
		return result;
	}
}
