/*
 * Runtime field annotation for one item: locationName, order and parentGroupId are required, the
 * icon, description and id default to -1, and reloadAfterChange defaults to false.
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
public @interface ConfigurationItem {
	public int locationName();
	
	public int iconResourceId()default -1;
	
	public int locationDesription() default -1;
	
	public int order();
	
	public int parentGroupId();
	
	public int id() default -1;
	
	// The default EmptyReadOnlyRule returns false for every bean.
	public Class<? extends ReadOnlyRule> readOnlyClass() default EmptyReadOnlyRule.class ;
	
	public boolean reloadAfterChange() default false;
}
