/*
 * Orders programs by title, ignoring case, when their program types match, and otherwise by
 * ascending sort order of the type, falling back to title when two types share a sort order.
 */
package com.valralor.mobitrip.places.comparators;

import com.valralor.mobitrip.programs.Program;

import java.util.Comparator;

public class ProgramComparator implements Comparator<Program> {

	@Override
	public int compare(Program program1, Program program2) {
		if (program1.equals(program2.getId())) {
			return 0;
		} else {
			if (program1.getProgramType() == program2.getProgramType()) {
				return program1.getTitle().compareToIgnoreCase(program2.getTitle());
			} else if (program1.getProgramType().getSortOrder() != program2.getProgramType().getSortOrder()) {
				return program1.getProgramType().getSortOrder() - program2.getProgramType().getSortOrder();
			} else {
				return program1.getTitle().compareToIgnoreCase(program2.getTitle());
			}
		}
	}
}
