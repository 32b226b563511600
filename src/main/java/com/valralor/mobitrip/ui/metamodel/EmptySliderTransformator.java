/*
 * Identity mapping between slider position and Integer value, with steps fixed at 10, so position
 * 7 is value 7.
 */
package com.valralor.mobitrip.ui.metamodel;

public class EmptySliderTransformator extends SliderTransformator<Integer> {

	@Override
	public Integer fromSliderTransformator(int sliderValue) {
		return sliderValue;
	}

	@Override
	public int toSliderTransformator(Integer valueToSlider) {
		return valueToSlider;
	}

	@Override
	public int getSteps() {
		return 10;
	}
}
