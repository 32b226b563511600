/*
 * Two interface levels, basic and advanced, with no attached data.
 */
package com.valralor.mobitrip.preferences;

public enum UserInterfaceMode {

	BASIC,
	ADVANCED
}
