package com.valralor.mobitrip.commons.utils;

/**
 * Numeric form of "major.minor.patch" version strings, kept in int columns so that versions can
 * be compared in SQL.
 */
public class Version {

	/**
	 * Each part is one base-1000 digit.
	 */
	private static final int PART_BASE = 1000;
	private static final int PARTS = 3;

	private Version() {
	}

	/**
	 * "a.b.c" gives a*1000000 + b*1000 + c, so the numbers sort in version order: "1.10.0" is
	 * 1010000, above "1.9.0" at 1009000. Missing or empty parts count as 0 ("1.2" equals "1.2.0",
	 * "" gives 0). A string with more than three parts, or a part outside 0..999, has no such
	 * number and is refused.
	 */
	public static int fromString(String version) {
		// split drops trailing empty strings, so "1.2." is read like "1.2".
		String[] parts = version.trim().split("\\.");
		if (parts.length > PARTS) {
			throw new IllegalArgumentException("Version has more than " + PARTS + " parts: " + version);
		}
		int result = 0;
		for (int i = 0; i < PARTS; i++) {
			int part = 0;
			if (i < parts.length && parts[i].trim().length() > 0) {
				// Text that is not a number, such as "1.a", throws NumberFormatException.
				part = Integer.parseInt(parts[i].trim());
			}
			if (part < 0 || part >= PART_BASE) {
				throw new IllegalArgumentException("Version part out of range: " + version);
			}
			// Example: "2.3.4" gives 2, then 2003, then 2003004; the largest result, 999999999,
			// fits in an int.
			result = result * PART_BASE + part;
		}
		return result;
	}
}
