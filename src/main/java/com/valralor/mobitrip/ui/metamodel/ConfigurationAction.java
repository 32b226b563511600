package com.valralor.mobitrip.ui.metamodel;

import com.valralor.mobitrip.utils.ActionEmpty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * -1 in the optional ids means the value is not set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.FIELD})
public @interface ConfigurationAction {
	public int titleResId();
	public int descriptionResId() default -1;
	public int iconResourceId() default -1;
	public Class<?> actionClass() default ActionEmpty.class; 
	/**
	 * This action specify parent group id on the action panel
	 */
	public int parentGroupId() default -1;
	/**
	 * This action specify human opaque action name.
	 */
	public int actionName() default -1;
}
