package com.valralor.mobitrip.loading.wrappers;

import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.utils.Objects;

import java.text.Collator;
import java.util.Comparator;

/**
 * Same order as DataPacekDefComparator, for maps: null wrappers first, then null map defs, then
 * DEFAULT program type first and MAP type last, then map name and place id.
 */
public class MapDefComparator implements Comparator<MapDefWrapper> {
	@Override
	public int compare(MapDefWrapper object1, MapDefWrapper object2) {
		int result = 0;
		if (object1 == null && object2 != null) {
			result = -1;
		} else if (object1 != null && object2 == null) {
			result = +1;
		} else if (object1 != null || object2 != null) {
			if (object1.getMapDef() == null && object2.getMapDef() != null) {
				result = -1;
			} else if (object1.getMapDef() != null && object2.getMapDef() == null) {
				result = +1;
			} else if (object1.getMapDef() != null || object2.getMapDef() != null) {

				ProgramType p1 = ProgramType.getProgramType(object1.getMapDef().getFilters());
				ProgramType p2 = ProgramType.getProgramType(object2.getMapDef().getFilters());

				// DEFAULT is checked before MAP, so a DEFAULT map comes before a MAP one either
				// way.
				if (p1 == ProgramType.DEFAULT && p2 != ProgramType.DEFAULT) {
					result = -1;
				} else if (p1 != ProgramType.DEFAULT && p2 == ProgramType.DEFAULT) {
					result = 1;
				} else if (p1 == ProgramType.MAP && p2 != ProgramType.MAP) {
					result = 1;
				} else if (p1 != ProgramType.MAP && p2 == ProgramType.MAP) {
					result = -1;
				} else {
					// Collator.getInstance() uses the default locale, so name order follows the
					// device language.
					result = Collator.getInstance().compare(object1.getMapDef().getMapName(),
							object2.getMapDef().getMapName());
					if (result == 0) {
						String placeId1 = object1.getMapDef().getPlaceId();
						String placeId2 = object2.getMapDef().getPlaceId();

						// A map has no packet mode, so maps of the same place id are equal here.
						if (Objects.eq(placeId1, placeId2)) {
							result = 0;
						} else if (placeId1 == null && placeId2 != null) {
							result = -1;
						} else if (placeId1 != null && placeId2 == null) {
							result = +1;
						} else {
							// Negating reverses the collator order, so "paris-center" comes before
							// "paris".
							if (placeId1.contains(placeId2) || placeId2.contains(placeId1)) { // Longer strings are first
								result = - Collator.getInstance().compare(placeId1, placeId2);
							} else {
								// Unrelated place ids sort alphabetically, ignoring case.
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
