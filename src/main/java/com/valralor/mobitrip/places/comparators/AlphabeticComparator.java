/*
 * Orders places by label, ignoring case, and breaks label ties by ascending id; when asked,
 * distinguished places are put ahead of all others first.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTPlace;

import java.util.Comparator;

/**
 * Comparator class for alphabetical ordering
 * 
 */
public class AlphabeticComparator implements Comparator<MTPlace> {

	private boolean specialOnTop = false;

	public AlphabeticComparator(boolean specialOnTop) {
		this.specialOnTop = specialOnTop;
	}

	@Override
	public int compare(MTPlace fullPlace1, MTPlace fullPlace2) {
		if (specialOnTop) {
			if (fullPlace2.isDistinguished() && !fullPlace1.isDistinguished()) {
				return +1;
			} else if (!fullPlace2.isDistinguished() && fullPlace1.isDistinguished()) {
				return -1;
			}
		}
		int ret = fullPlace1.getLabel().compareToIgnoreCase(fullPlace2.getLabel());
		if (ret == 0) {
			// Equal labels such as "Cafe" and "cafe" fall back to id, so id 3 sorts before id 7.
			ret = fullPlace1.getId() - fullPlace2.getId();
		}
		return ret;
	}
}
