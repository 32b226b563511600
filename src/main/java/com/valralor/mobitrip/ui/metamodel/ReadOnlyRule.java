package com.valralor.mobitrip.ui.metamodel;

/**
 * Decides per bean whether a field is read-only.
 */
public abstract class ReadOnlyRule<E> {
	/**
	 * Checks whether an element is read-only.
	 * 
	 * @param bean
	 * @return true if the element is read-only
	 */
	public abstract boolean isReadOnly(E bean);
}
