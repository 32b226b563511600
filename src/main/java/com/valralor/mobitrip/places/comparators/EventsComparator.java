/*
 * Orders events with distinguished ones first, then events lasting at least six days ahead of
 * shorter ones, and finally by start time with the latest start first.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTEvent;

import java.util.Comparator;

/**
 * Comparator class for sorting events 1. Events with duration of six days or
 * more above. 2. Sorted by start time.
 * 
 */
public class EventsComparator implements Comparator<MTEvent> {

	/**
	 * Six days in milliseconds: 6 × 24 × 3600 × 1000.
	 */
	private static final long DURATION_TIME = 518400000L;

	@Override
	public int compare(MTEvent event1, MTEvent event2) {
		if (event2.isDistinguished() && !event1.isDistinguished()) {
			return +1;
		} else if (!event2.isDistinguished() && event1.isDistinguished()) {
			return -1;
		} else {
			long duration1 = event1.getEndTime() - event1.getStartTime();
			long duration2 = event2.getEndTime() - event2.getStartTime();
			if (duration2 >= DURATION_TIME && duration1 < DURATION_TIME) {
				return +1;
			} else if (duration1 >= DURATION_TIME && duration2 < DURATION_TIME) {
				return -1;
			} else {
				// For event1 starting at 100 and event2 at 200, diff is 100, so event1 goes after
				// event2.
				long diff = event2.getStartTime() - event1.getStartTime();
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}
		}
	}
}
