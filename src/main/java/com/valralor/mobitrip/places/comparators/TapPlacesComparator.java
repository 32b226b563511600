/*
 * Orders places through a fixed chain of rules, each applied only when all earlier ones tie. Ids
 * in the top list come first, by their position in that list, then favorites, then distinguished
 * places, then events before other places. After that come selected places, places with a private
 * icon, places outside the hidden range, higher general ranking, higher place type id, and finally
 * label. The top ids are added to the comparator's own list at construction.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator class for tap places ordering. Places whose ids are in the given
 * top ids go first, in the order of that collection.
 * 
 */
public class TapPlacesComparator implements Comparator<MTPlace> {

	private List<Integer> topIds = new ArrayList<Integer>();

	private EventsComparator eventsComparator = new EventsComparator();

	public TapPlacesComparator() {
	}

	public TapPlacesComparator(Collection<Integer> topIds) {
		if (topIds != null) {
			this.topIds.addAll(topIds);
		}
	}

	@Override
	public int compare(MTPlace fullPlace2, MTPlace fullPlace1) {
		if (topIds.contains(fullPlace1.getId()) && !topIds.contains(fullPlace2.getId())) {
			return 1;
		} else if (topIds.contains(fullPlace2.getId()) && !topIds.contains(fullPlace1.getId())) {
			return -1;
		} else if (topIds.contains(fullPlace2.getId()) && topIds.contains(fullPlace1.getId())) {
			// With top ids [9, 4], place 9 has index 0 and place 4 index 1, so 9 sorts first.
			return topIds.indexOf(fullPlace2.getId()) - topIds.indexOf(fullPlace1.getId());
		} else if (fullPlace1.isFavorite() && !fullPlace2.isFavorite()) {
			return 1;
		} else if (!fullPlace1.isFavorite() && fullPlace2.isFavorite()) {
			return -1;
		} else if (fullPlace1.isDistinguished() && !fullPlace2.isDistinguished()) {
			return 1;
		} else if (!fullPlace1.isDistinguished() && fullPlace2.isDistinguished()) {
			return -1;
		} else {
			if (fullPlace1 instanceof MTEvent && fullPlace2 instanceof MTEvent) {
				// Passing the arguments swapped inverts EventsComparator here: shorter events come
				// before those of six days or more, and earlier starts come first.
				return eventsComparator.compare((MTEvent) fullPlace1, (MTEvent) fullPlace2);
			} else if (!(fullPlace1 instanceof MTEvent) && fullPlace2 instanceof MTEvent) {
				return -1;
			} else if ((fullPlace1 instanceof MTEvent) && !(fullPlace2 instanceof MTEvent)) {
				return 1;
			} else {
				if (fullPlace2.isSelected() != fullPlace1.isSelected()) {
					if (fullPlace1.isSelected()) {
						return 1;
					} else {
						return -1;
					}
				} else if (fullPlace2.hasPrivateIcon() != fullPlace1.hasPrivateIcon()) {
					if (fullPlace1.hasPrivateIcon()) {
						return +1;
					} else {
						return -1;
					}
				} else if (fullPlace2.isInHiddenRange() != fullPlace1.isInHiddenRange()) {
					if (fullPlace1.isInHiddenRange()) {
						return -1;
					} else {
						return +1;
					}
				} else if (fullPlace2.getGeneralRanking() != fullPlace1.getGeneralRanking()) {
					return fullPlace1.getGeneralRanking() - fullPlace2.getGeneralRanking();
				} else {
					// Larger place type ids go first; within one type, labels sort in
					// case-sensitive ascending order.
					int val = fullPlace1.getPlaceTypeId() - fullPlace2.getPlaceTypeId();
					if (val == 0) {
						return fullPlace2.getLabel().compareTo(fullPlace1.getLabel());
					} else {
						return val;
					}
				}
			}
		}
	}
}
