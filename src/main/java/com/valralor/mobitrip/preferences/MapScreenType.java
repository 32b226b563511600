/*
 * Lists the map screen sizes a user can pick. Each size has a scale, a scale for the rotated map
 * and a flag for whether the rotated map is reduced. getDefaultBasedOnDevice picks a default from
 * the screen class and the maximum heap.
 */
package com.valralor.mobitrip.preferences;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

public enum MapScreenType implements ConfigurableEnum {
	FULL(1.0, 1.0, false, R.string.map_screen_full), FULL_SMALL_MAP(1.0, 1.0, true,
			R.string.map_screen_full), REDUCE_075(0.75, 0.75, true,
			R.string.map_screen_075), REDUCE_050(0.5, 0.75, true,
			R.string.map_screen_05);

	/**
	 * Heap thresholds in bytes, used only by getDefaultBasedOnDevice.
	 */
	private static long _88MB = 88 * 1024 * 1024;
	private static long _72MB = 72 * 1024 * 1024;
	private static long _32MB = 32 * 1024 * 1024;
	private static long _8MB = 8 * 1024 * 1024;
	private boolean reduceRotatedMap = false;
	private double scale = 1.0;
	private double rotationScale = 1.0;
	private int titleId;

	private MapScreenType(double scale, double rotationScale,
			boolean reduceRotatedMap, int titleId) {
		this.scale = scale;
		this.rotationScale = rotationScale;
		this.reduceRotatedMap = reduceRotatedMap;
		this.titleId = titleId;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(titleId);
	}

	public double getScale() {
		return scale;
	}

	public double getRotationScale() {
		return rotationScale;
	}

	public boolean isReduceRotatedMap() {
		return reduceRotatedMap;
	}

	/**
	 * Compares Runtime.maxMemory with the thresholds, with stricter limits on extra-large screens.
	 * An extra-large device with a 64 MB heap gets REDUCE_075 (32 ≤ 64 < 72). A smaller screen
	 * with 16 MB gets FULL_SMALL_MAP (8 ≤ 16 < 32).
	 */
	public static MapScreenType getDefaultBasedOnDevice(MobiTripContext context) {
		long memory = Runtime.getRuntime().maxMemory();
		if (UiUtils.isXLarge()) {
			if (memory < _32MB) {
				return MapScreenType.REDUCE_050;
			} else if (memory < _72MB) {
				return MapScreenType.REDUCE_075;
			} else if (memory < _88MB) {
				return MapScreenType.FULL_SMALL_MAP;
			} else {
				return MapScreenType.FULL;
			}
		} else {
			if (memory < _8MB) {
				return MapScreenType.REDUCE_075;
			} else if (memory < _32MB) {
				return MapScreenType.FULL_SMALL_MAP;
			} else {
				return MapScreenType.FULL;
			}
		}
	}
	
	/**
	 * Offers three choices, FULL_SMALL_MAP, REDUCE_075 and REDUCE_050. FULL is not among them even
	 * though getDefaultBasedOnDevice can return it.
	 */
	@Override
	public ConfigurableEnum[] getEnumObjects() {
		return new ConfigurableEnum[]{FULL_SMALL_MAP, REDUCE_075,REDUCE_050};
	}
}
