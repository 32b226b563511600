/*
 * Field annotation naming the classes a slider uses: a required SliderTransformator between
 * positions and values, plus optional ToStringTransformator and ReadOnlyRule classes with the
 * Empty defaults.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigurationSlider {
	public Class<? extends SliderTransformator > sliderTransformator();
	public Class<? extends ToStringTransformator > toStringTransformator() default EmptyToStringTransformator.class;
	public Class<? extends ReadOnlyRule> readOnlyClass() default EmptyReadOnlyRule.class ;
}
