/*
 * Formats any input with its own toString and ignores the Context; a null input throws
 * NullPointerException.
 */
package com.valralor.mobitrip.ui.metamodel;

import android.content.Context;

public class EmptyToStringTransformator extends ToStringTransformator<Object> {

	@Override
	public String toString(Object input, Context context) {
		return input.toString();
	}
}
