/*
 * Map level a program carries; ProgramLoadingDialog shows a map icon for any value other than
 * NONE.
 */
package com.valralor.mobitrip.programs;

public enum MapType {
	
	NONE, LIGHT, FULL;
	
}
