/*
 * Identity Transformator that returns its input unchanged, whatever its type.
 */
package com.valralor.mobitrip.ui.metamodel;

public class EmptyTransformator extends Transformator<Object, Object> {

	@Override
	public Object transform(Object from) {
		return from;
	}
}
