/*
 * Exposes an integer identifier for the title text of an item.
 */
package com.valralor.mobitrip.ui.metamodel;

public interface Title {

	public int getTitleId();
}
