/*
 * Renders a value as a String, using an Android Context.
 */
package com.valralor.mobitrip.ui.metamodel;

import android.content.Context;

public abstract class ToStringTransformator<T> {

	public abstract String toString(T value, Context context);
}
