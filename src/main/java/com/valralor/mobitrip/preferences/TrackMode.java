/*
 * Names the two tracking modes, none or GPS, each exposing only its title's string resource id
 * rather than resolved text.
 */
package com.valralor.mobitrip.preferences;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.Title;

public enum TrackMode implements Title {
	NONE(R.string.track_mode_none),
	TRACK_GPS(R.string.track_mode_gps);

	private int titleId;

	private TrackMode(int titleId) {
		this.titleId = titleId;
	}

	/** {@inheritDoc} */
	@Override
	public int getTitleId() {
		return titleId;
	}
}
