/*
 * A one-way conversion from an input type to an output type.
 */
package com.valralor.mobitrip.ui.metamodel;

public abstract class Transformator<I, O> {

	public abstract O transform(I in);
}
