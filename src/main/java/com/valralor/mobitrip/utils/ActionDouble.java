package com.valralor.mobitrip.utils;

/**
 * Action which can be done with two elements
 * 
 * 
 * @param <E>
 *            type of first elemnt
 * @param <F>
 *            type of second elemnt
 */
public abstract class ActionDouble<E, F> {

	/**
	 * Abstract counterpart of ActionSingle.doIt taking two elements.
	 */
	public abstract void doIt(E e, F f);

}
