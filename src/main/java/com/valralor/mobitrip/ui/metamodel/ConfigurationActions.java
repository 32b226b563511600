/*
 * Container that puts several ConfigurationAction entries on one type or field, since
 * ConfigurationAction itself can't be repeated.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.FIELD})
public @interface ConfigurationActions {
	public ConfigurationAction[] actions();
}
