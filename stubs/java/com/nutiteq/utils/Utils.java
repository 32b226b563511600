/* Stand-in for the Nutiteq map library (not served by any registry): number helpers. */
package com.nutiteq.utils;

public class Utils {

	/** Base-2 logarithm rounded up, e.g. 32 gives 5 and 33 gives 6. */
	public static int log2(int value) {
		int log = 0;
		while ((1 << log) < value) {
			log++;
		}
		return log;
	}
}
