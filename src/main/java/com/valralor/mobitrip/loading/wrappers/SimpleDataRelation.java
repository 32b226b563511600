/*
 * Collapses a FullDataRelation into four coarse classes by dropping version direction, so SAME,
 * NEWER and OLDER all become SAME.
 */
package com.valralor.mobitrip.loading.wrappers;

public enum SimpleDataRelation {
	DIFFERENT, SAME, HIGHER, LOWER;

	public static SimpleDataRelation getSimpleRelation(
			FullDataRelation fullRelation) {
		SimpleDataRelation relation;
		switch (fullRelation) {
		case SAME:
		case NEWER:
		case OLDER:
			relation = SimpleDataRelation.SAME;
			break;
		case HIGHER:
		case HIGHER_NEWER:
		case HIGHER_OLDER:
			relation = SimpleDataRelation.HIGHER;
			break;
		case LOWER:
		case LOWER_NEWER:
		case LOWER_OLDER:
			relation = SimpleDataRelation.LOWER;
			break;
		// Any other value, such as LIGHT_VERSION or HEAVIER_VERSION, becomes DIFFERENT.
		default:
			relation = SimpleDataRelation.DIFFERENT;
			break;
		}
		return relation;
	}
}
