/*
 * Contract for a choice that supplies its localized title and the full set of choices.
 */
package com.valralor.mobitrip.ui.metamodel;

import android.content.Context;

public interface ConfigurableEnum {
	public String getTitle(Context context);
	public ConfigurableEnum[] getEnumObjects();
}
