/*
 * Defines a two-way mapping between integer slider positions and values of type V, with a fixed
 * number of slider steps. Subclasses implement the two int-based methods, and the getters wrap
 * them as Transformator objects that box and unbox the Integer.
 */
package com.valralor.mobitrip.ui.metamodel;

public abstract class SliderTransformator<V> {

	private Transformator<Integer, V> fromSliderTransformator = new Transformator<Integer, V>() {
		@Override
		public V transform(Integer from) {
			return fromSliderTransformator(from);
		}
	};
	private Transformator<V, Integer> toSliderTransformator = new Transformator<V, Integer>() {
		@Override
		public Integer transform(V from) {
			return toSliderTransformator(from);
		}
	};

	public abstract int toSliderTransformator(V from);

	public abstract V fromSliderTransformator(int from);

	public abstract int getSteps();

	public Transformator<Integer, V> getFromSliderTransformator() {
		return fromSliderTransformator;
	}

	public Transformator<V, Integer> getToSliderTransformator() {
		return toSliderTransformator;
	}
}
