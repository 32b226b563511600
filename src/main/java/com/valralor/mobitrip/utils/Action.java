package com.valralor.mobitrip.utils;

/**
 * Action which can be done
 * 
 */
public abstract class Action {

	/**
	 * Method execute action
	 */
	public abstract void doIt();

}
