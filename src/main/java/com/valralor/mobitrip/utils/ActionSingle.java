package com.valralor.mobitrip.utils;

/**
 * Action which can be done with one element
 * 
 * 
 * @param <E>
 *            type of element
 */
public abstract class ActionSingle<E> {

	/**
	 * Do struff with elemnt
	 * @param e object
	 */
	public abstract void doIt(E e);

}
