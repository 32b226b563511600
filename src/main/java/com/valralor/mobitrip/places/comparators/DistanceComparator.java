/*
 * Sorts places nearest to the device's current location first, optionally with distinguished
 * places ahead of the rest. When the context, its location or either place's WGS location is
 * missing, it falls back to the tap places ordering with no top ids.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.util.Comparator;

/**
 * Comparator class for sorting by distance to device
 * 
 */
public class DistanceComparator implements Comparator<MTPlace> {

	private MobiTripContext mobiTripContext;

	/**
	 * Built without top ids, so the fallback never applies the top-id rule.
	 */
	private TapPlacesComparator tapPlacesComparator = new TapPlacesComparator();

	private boolean specialOnTop = false;

	public DistanceComparator(MobiTripContext mobiTripContext, boolean specialOnTop) {
		this.mobiTripContext = mobiTripContext;
		this.specialOnTop = specialOnTop;
	}

	@Override
	public int compare(MTPlace fullPlace1, MTPlace fullPlace2) {
		if ((fullPlace1 instanceof MTPlace) && (fullPlace2 instanceof MTPlace)) {
			if (specialOnTop) {
				if (fullPlace2.isDistinguished() && !fullPlace1.isDistinguished()) {
					return 1;
				} else if (!fullPlace2.isDistinguished() && fullPlace1.isDistinguished()) {
					return -1;
				}
			}
			// A distance needs both endpoints, so any missing location switches the whole
			// comparison to the fallback.
			if (mobiTripContext == null || mobiTripContext.getLocation() == null || fullPlace1.getWgsLocation() == null
					|| fullPlace2.getWgsLocation() == null) {
				return tapPlacesComparator.compare(fullPlace1, fullPlace2);
			}
			// The distances are compared directly, so distances less than one unit apart
			// still order correctly; e.g. 3.2 comes before 3.7.
			return Double.compare(MapUtils.getDisntace(MapUtils.locationToWgsPoint(mobiTripContext.getLocation()),
					fullPlace1.getWgsLocation()), MapUtils.getDisntace(
					MapUtils.locationToWgsPoint(mobiTripContext.getLocation()), fullPlace2.getWgsLocation()));
		} else if (fullPlace1 instanceof MTPlace) {
			// Reached when fullPlace2 is null, so nulls sort after places; the last branch covers
			// a null fullPlace1.
			return -1;
		} else {
			return 1;
		}
	}
}
