/*
 * Orders pairs by their first element only, the wrapper, and ignores the second value. Null pairs
 * and null wrappers go first, then packets whose filters give the DEFAULT program type, then other
 * types, with MAP types last. Within a group, packets are ordered by packet name under the default
 * locale's collator, then by place id. Packets with the same place id are ordered by the order of
 * their packet's mode type.
 */
package com.valralor.mobitrip.places.comparators;

import android.util.Pair;

import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.utils.Objects;

import java.text.Collator;
import java.util.Comparator;

public class DataPacekDefComparator implements Comparator<Pair<DataPacketDefWrapper, ?>> {
	@SuppressWarnings("static-access")
	@Override
	public int compare(Pair<DataPacketDefWrapper, ?> object1, Pair<DataPacketDefWrapper, ?> object2) {
		// Stays 0 when both pairs are null, so such pairs count as equal.
		int result = 0;
		if (object1 == null && object2 != null) { // Sort nulls first when
													// one side is null;
			result = -1;
		} else if (object1 != null && object2 == null) {
			result = +1;
		} else if (object1 != null || object2 != null) {
			// Both are not null; consider sort by sort data
			if (object1.first == null && object2.first != null) { // Sort nulls first when one side is null;
				result = -1;
			} else if (object1.first != null && object2.first == null) {
				result = +1;
			} else if (object1.first != null || object2.first != null) {

				// Both wrappers are non-null here, and each program type is derived from the
				// packet's filters.
				ProgramType p1 = ProgramType.getProgramType(object1.first.getDataPacketDef().getFilters());
				ProgramType p2 = ProgramType.getProgramType(object2.first.getDataPacketDef().getFilters());

				// DEFAULT is tested before MAP, so a DEFAULT packet sorts ahead of a MAP packet.
				if (p1 == ProgramType.DEFAULT && p2 != ProgramType.DEFAULT) {
					result = -1;
				} else if (p1 != ProgramType.DEFAULT && p2 == ProgramType.DEFAULT) {
					result = 1;
				} else if (p1 == ProgramType.MAP && p2 != ProgramType.MAP) {
					result = 1;
				} else if (p1 != ProgramType.MAP && p2 == ProgramType.MAP) {
					result = -1;
				} else {
					result = Collator.getInstance().compare(object1.first.getDataPacketDef().getPacketName(),
							object2.first.getDataPacketDef().getPacketName());
					if (result == 0) {
						String placeId1 = object1.first.getDataPacketDef().getPlaceId();
						String placeId2 = object2.first.getDataPacketDef().getPlaceId();

						if (Objects.eq(placeId1, placeId2)) {
							result = (ProgramModeType.getPlaceModeType(object1.first.getDataPacketDef().getPacketType())
									.getOrder())
									- (ProgramModeType.getPlaceModeType(
											object2.first.getDataPacketDef().getPacketType()).getOrder());
						} else if (placeId1 == null && placeId2 != null) {
							result = -1;
						} else if (placeId1 != null && placeId2 == null) {
							result = +1;
						} else {
							// For "ab" and "abc" the collator gives a negative value, and negating
							// it puts "abc" first; ids where neither contains the other compare
							// ignoring case.
							if (placeId1.contains(placeId2) || placeId2.contains(placeId1)) { // Longer strings are first
								result = - Collator.getInstance().compare(placeId1, placeId2);	
							} else {
								result = placeId1.compareToIgnoreCase(placeId2);
							}
						}
					}
				}
			}
		}
		return result;
	}
}
