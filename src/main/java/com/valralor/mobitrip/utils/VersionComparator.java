/*
 * Orders dot-separated version strings part by part: numerically when both parts parse as
 * integers, and as text ignoring case otherwise. compareVersion maps the result to a state.
 */
package com.valralor.mobitrip.utils;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

	@Override
	public int compare(String object1, String object2) {

		if(Objects.eq(object1, object2)) {

			return 0;
		}

		// A null version sorts after any non-null one.
		if(object1 == null) {

			return 1;
		}
		else if(object2 == null) {

			return -1;
		}

		String[] v1 = object1.split("\\.");
		String[] v2 = object2.split("\\.");

		return reqCompare(v1, v2, 0);
	}

	private int reqCompare(String[] v1, String[] v2, int pos) {

		if(v1.length > pos && v2.length > pos) {

			Integer i1 = null;
			Integer i2 = null;

			try {
				i1 = Integer.parseInt(v1[pos]);
				i2 = Integer.parseInt(v2[pos]);

			} catch(NumberFormatException e) {
				// non-numeric part: compared as text below
			}

			if(i1 == null || i2 == null) {

				// The text comparison also applies when only one side is numeric, as in "2"
				// against "b".
				return v1[pos].compareToIgnoreCase(v2[pos]) != 0 ? v1[pos].compareToIgnoreCase(v2[pos]) : reqCompare(v1, v2, pos + 1);
			}

			return i1.compareTo(i2) != 0 ? i1.compareTo(i2) : reqCompare(v1, v2, pos + 1);
		}
		else if(v1.length > v2.length) {

			// When all shared parts are equal, the version with more parts is greater, so 1.2.0
			// ranks above 1.2; numerically, 1.10 ranks above 1.9.
			return 1;
		}
		else if(v1.length < v2.length) {

			return -1;
		}

		return 0;
	}
	
	
	public static enum VersionCompareState {
		
		NONE,		
		OLDER,		
		NEWER,		
		SAME,
	}
	
	
	public static VersionCompareState compareVersion(String ver1, String ver2) {
		
		VersionComparator comp = new VersionComparator();
		int i = comp.compare(ver1, ver2);
		
		// A positive result means ver1 is the newer one.
		if(i > 0) {
			return VersionCompareState.NEWER;
		}
		else if(i < 0) {
			
			return VersionCompareState.OLDER;
		}
		else {
			
			return VersionCompareState.SAME;
		}
	}

}
