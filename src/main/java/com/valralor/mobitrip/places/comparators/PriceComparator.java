/*
 * Orders places with distinguished ones first, then by ascending general ranking, and finally by
 * the alphabetic order of label and id.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTPlace;

import java.util.Comparator;

/**
 * Comparator class for price ordering
 * 
 */
public class PriceComparator implements Comparator<MTPlace> {

	/**
	 * Built without special-on-top because distinguished status is already equal whenever it is
	 * reached.
	 */
	private AlphabeticComparator alphabeticComparator = new AlphabeticComparator(false);

	@Override
	public int compare(MTPlace fullPlace1, MTPlace fullPlace2) {
		if (fullPlace2.isDistinguished() && !fullPlace1.isDistinguished()) {
			return 1;
		} else if (!fullPlace2.isDistinguished() && fullPlace1.isDistinguished()) {
			return -1;
		} else {
			if (fullPlace1.getGeneralRanking() != fullPlace2.getGeneralRanking()) {
				return fullPlace1.getGeneralRanking() - fullPlace2.getGeneralRanking();
			} else {
				return alphabeticComparator.compare(fullPlace1, fullPlace2);
			}
		}
	}
}
