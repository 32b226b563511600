/*
 * Maps slider positions onto entries of a fixed array: position i gives values[i].
 */
package com.valralor.mobitrip.ui.metamodel;

public class DiscrectSliderTransformator<V> extends SliderTransformator<V> {
	private V valueToSet[];
	
	public DiscrectSliderTransformator(V[] values){
		this.valueToSet = values;
	}
	@Override
	public V fromSliderTransformator(int sliderValue) {
		return valueToSet[sliderValue];
	}

	/**
	 * Returns the first index whose entry equals the value, or 0 when none does.
	 */
	@Override
	public int toSliderTransformator(V valueToSlider) {
		for (int i = 0; i < valueToSet.length; i++) {
			if(valueToSet[i].equals(valueToSlider))
				return i;
		}
		return 0;
	}

	/**
	 * The highest position: three values give steps 2 and positions 0 to 2.
	 */
	@Override
	public int getSteps() {
		return valueToSet.length-1;
	}

}
