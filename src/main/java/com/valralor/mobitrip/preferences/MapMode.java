/*
 * The two map modes, static and dynamic. Each carries the string resource id it reports as its
 * title.
 */
package com.valralor.mobitrip.preferences;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.Title;

public enum MapMode implements Title {
	STATIC(R.string.map_mode_stable), DYNAMIC(R.string.map_mode_dynamic);

	private MapMode(int titleId) {
		this.titleId = titleId;
	}

	private int titleId;

	@Override
	public int getTitleId() {
		return titleId;
	}
}
