/*
 * Callback that receives an action id and any number of untyped parameters.
 */
package com.valralor.mobitrip.preferences;

public interface ActionListener {
	void onActionExecution(int actionId,Object... params );
}
