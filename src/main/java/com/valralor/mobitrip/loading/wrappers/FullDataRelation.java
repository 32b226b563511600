package com.valralor.mobitrip.loading.wrappers;

/**
 * Relation of a first packet or map to a second one: the place ids (one id extending the other
 * makes the first LOWER or HIGHER) refined by the version comparison (OLDER, NEWER).
 */
public enum FullDataRelation {
	/**
	 * Declaration order sets ordinal() and compareTo; reordering the constants changes both.
	 */
	SAME, DIFFERENT, OLDER, NEWER, LOWER, LOWER_OLDER, LOWER_NEWER, HIGHER, HIGHER_OLDER, HIGHER_NEWER, LIGHT_VERSION, HEAVIER_VERSION;
}
