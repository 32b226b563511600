package com.valralor.mobitrip.utils;

/**
 * {@link ActionSingle} which can be interrupted
 * 
 * @param <E>
 *            element on which do action
 */
public abstract class ActionBreakable<E> extends ActionSingle<E> {

	/**
	 * Flag determines if action should be interrupted
	 */
	private volatile boolean interrupted = false;

	/**
	 * Interrupt action
	 */
	public void breakAction() {
		// The field is volatile, so a flag set here from another thread is seen by the thread
		// running doIt.
		interrupted = true;
	}

	/**
	 * If action is interrupted
	 * 
	 * @return true if is interrupted, false otherwise
	 */
	public boolean isInterrupted() {
		// Only reports the flag; the subclass's doIt must poll it and stop by itself.
		return interrupted;
	}

}
