/*
 * Runtime field annotation holding a message resource id, default -1, and ConfigurationAction
 * entries, by default an empty array.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigurationEnum {
	public int messageResourceId() default -1;
	public ConfigurationAction[] actions() default {};
}
