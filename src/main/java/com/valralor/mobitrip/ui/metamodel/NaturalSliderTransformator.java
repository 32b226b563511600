/*
 * Maps slider positions onto the integer range from..to by offset: with from 5 and to 15 there are
 * 10 steps, position 3 gives 8, and value 8 maps back to 3.
 */
package com.valralor.mobitrip.ui.metamodel;

public class NaturalSliderTransformator extends SliderTransformator<Integer> {
	private int from;
	private int to;
	
	public NaturalSliderTransformator(int from, int to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public Integer fromSliderTransformator(int sliderValue) {
		return from + sliderValue;
	}

	@Override
	public int toSliderTransformator(Integer valueToSlider) {
		return valueToSlider - from;
	}

	@Override
	public int getSteps() {
		return to-from;
	}

}
