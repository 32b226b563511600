package com.valralor.mobitrip.programs;

/**
 * Three-way relation between program levels: equal, lower or bigger.
 */
public enum ProgramLevelRelation {
	
	SAME, LOWER, BIGGER;
	
}
