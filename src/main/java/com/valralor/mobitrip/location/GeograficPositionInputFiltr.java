package com.valralor.mobitrip.location;

import android.text.InputFilter;
import android.text.Spanned;

public class GeograficPositionInputFiltr implements InputFilter {


	public enum PositionFormat{WGS, TIME}
	
	private PositionFormat format=PositionFormat.WGS;
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Empty input, such as a deletion, passes through unchanged.
		if (source.length() == 0) {
			return source;
		}
		String result = source.toString();
		if(format == PositionFormat.WGS){
			result = result.replace(",", ".");
			// Typed one at a time, "-" and "." come here alone; with a digit after them they are a number.
			try {
				Double.valueOf(result + "0");
			} catch (NumberFormatException e) {
				return "";
			}
			
		}
		return source;
	}
	
	
	

}
