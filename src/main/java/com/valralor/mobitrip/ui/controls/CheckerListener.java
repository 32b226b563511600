/*
 * Callback told when an element at a given position becomes checked or unchecked.
 */
package com.valralor.mobitrip.ui.controls;

public interface CheckerListener<E> {
	public void onCheckChanged(E element, int position, boolean checked);
}
