/*
 * Runtime field annotation holding group settings: groupId, locationName and order are required,
 * and the icon, description and parentGroupId default to -1.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metamodel is generating dynamic UI on condition of deep reflaction.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigurationGroup {
	public int groupId();
	
	public int locationName();
	
	public int iconResourceId() default -1;
	
	public int locationDesription() default -1;
	
	public int order();
	
	// The class named here must extend ReadOnlyRule; the default EmptyReadOnlyRule never reports
	// read-only.
	public Class<? extends ReadOnlyRule> readOnlyClass() default EmptyReadOnlyRule.class ;
	
	public int parentGroupId() default -1;
}
