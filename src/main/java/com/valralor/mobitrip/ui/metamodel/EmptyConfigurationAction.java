/*
 * Action whose doIt does nothing, for places that need an Action but no work.
 */
package com.valralor.mobitrip.ui.metamodel;

import com.valralor.mobitrip.utils.Action;

public class EmptyConfigurationAction extends Action {
	@Override
	public void doIt() {
	}
}
