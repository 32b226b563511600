package com.valralor.mobitrip.ui.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The user may tick several items at once.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
/**
 * This annotation makes, that collection will be presented as series of checkboxes.
 * The user can check more than one item.
 * 
 */
public @interface CheckableCollection {

}
