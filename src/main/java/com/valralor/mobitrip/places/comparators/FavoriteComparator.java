/*
 * Orders places by ascending parent id, taking the difference of the two ids.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTPlace;

import java.util.Comparator;

public class FavoriteComparator implements Comparator<MTPlace> {

	@Override
	public int compare(MTPlace lhs, MTPlace rhs) {
		return lhs.getParentId() - rhs.getParentId();
	};
}
