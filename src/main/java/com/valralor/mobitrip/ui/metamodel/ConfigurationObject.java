/*
 * Runtime annotation with two required strings; it has no @Target, so it isn't limited to one kind
 * of element.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationObject {
	public String name(); 
	public String locatedName();
}
