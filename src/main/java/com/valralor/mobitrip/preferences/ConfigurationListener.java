/*
 * Callback told the id of a property that has been updated.
 */
package com.valralor.mobitrip.preferences;

public interface ConfigurationListener {
	void onPropertyUpdate(int propertyId);
}
