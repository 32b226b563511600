/*
 * Runtime-retained marker annotation for fields, carrying no values, so code finds it by
 * reflection.
 */
package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CheckBoxType {

}
