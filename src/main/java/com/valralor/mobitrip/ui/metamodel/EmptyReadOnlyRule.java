/*
 * ReadOnlyRule that returns false for every bean, so nothing is read-only.
 */
package com.valralor.mobitrip.ui.metamodel;

public class EmptyReadOnlyRule extends ReadOnlyRule<Void>{
	
	public EmptyReadOnlyRule() {
	}
	
	@Override
	public boolean isReadOnly(Void bean) {
		return false;
	}
}
