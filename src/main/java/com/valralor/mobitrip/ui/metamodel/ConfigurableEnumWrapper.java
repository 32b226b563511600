/*
 * Delegates to a wrapped ConfigurableEnum.
 */
package com.valralor.mobitrip.ui.metamodel;

import android.content.Context;

public class ConfigurableEnumWrapper implements ConfigurableEnum{
	private ConfigurableEnum configurableEnum; 
	public ConfigurableEnumWrapper(ConfigurableEnum configurableEnum){
		this.configurableEnum = configurableEnum;
	}
	
	@Override
	public String getTitle(Context context){
		return configurableEnum.getTitle(context);
	}
	
	@Override
	public ConfigurableEnumWrapper[] getEnumObjects(){
		ConfigurableEnum[] values = configurableEnum.getEnumObjects();
		ConfigurableEnumWrapper[] ret = new ConfigurableEnumWrapper[values.length];
		for(int i = 0; i < ret.length; i++){
			ret[i] = new ConfigurableEnumWrapper(values[i]);
		}
		return ret;
	}
}
