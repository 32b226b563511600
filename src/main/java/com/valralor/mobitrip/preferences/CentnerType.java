/*
 * Kinds of center point for the distance filter: map, GPS or requested address.
 */
package com.valralor.mobitrip.preferences;

public enum CentnerType {
	MAP,
	GPS,
	REQUESTED_ADDRESS
}
