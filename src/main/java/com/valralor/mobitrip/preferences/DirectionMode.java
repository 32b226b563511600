/*
 * Choice of heading source, GPS or magnetic compass. Each constant exposes its title string
 * resource id through Title.
 */
package com.valralor.mobitrip.preferences;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.Title;

public enum DirectionMode implements Title {
	GPS_COMPASS(R.string.direction_mode_gps), MAGNETIC_COMPASS(R.string.direction_mode_magentic);

	private DirectionMode(int titleId) {
		this.titleId = titleId;
	}

	private int titleId;

	@Override
	public int getTitleId() {
		return titleId;
	}
}
