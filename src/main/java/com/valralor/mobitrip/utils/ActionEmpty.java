package com.valralor.mobitrip.utils;

/**
 * Empty class use for enabling buttons and disabling doIt method
 * 
 */
public class ActionEmpty extends Action {

	/**
	 * Does nothing, so a button bound to this stays enabled but its action has no effect.
	 */
	@Override
	public void doIt() {
		// empty
	}
}
