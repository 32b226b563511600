package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTPlace;

import java.util.Comparator;
import java.util.List;

/**
 * Comparator class for doing ordering on the maps - reverse of the tap places
 * ordering
 * 
 */
public class MapComparator implements Comparator<MTPlace> {

	private TapPlacesComparator tapPlacesComparator = new TapPlacesComparator();

	public MapComparator() {
	}

	/**
	 * The topIds argument is not kept; ordering always uses a tap comparator without top ids.
	 */
	public MapComparator(List<Integer> topIds) {
	}

	@Override
	public int compare(MTPlace lhs, MTPlace rhs) {
		// The negation reverses tap order, so places tap lists first come last here.
		return -tapPlacesComparator.compare(lhs, rhs);
	}
}
