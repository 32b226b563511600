/*
 * Filters for which points are shown: all, in direction, in distance, or in both. Each constant
 * carries the string resource id returned by getTitleId.
 */
package com.valralor.mobitrip.preferences;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.Title;

public enum PointsMode implements Title  {
	ALL(R.string.points_mode_all), IN_DIRECTION(
			R.string.points_mode_in_direction), IN_DISTANCE(
					R.string.points_mode_in_distance), IN_DIRECTION_AND_DISTANCE(
							R.string.points_mode_in_distance_direction);

	private PointsMode(int titleId) {
		this.titleId = titleId;
	}

	private int titleId;

	@Override
	public int getTitleId() {
		return titleId;
	}
}
