package com.velnelor.winworksshared.custom_shared;

import android.util.Log;

import java.math.BigDecimal;

public class ZeroedBigDecimal {

	//Try to return a BigDecimal from a String
	//If we have an empty string then use zero
	//If we have an exception use zero
	public static BigDecimal fromString(String input) {
		BigDecimal res = BigDecimal.ZERO;
		if (input.length() > 0) {
			try {
				res = new BigDecimal(input);
			} catch (Exception e) {
				Log.e("ZeroedBigDecimal", e.getMessage());
			}
		}
		return res;
	}
	
	public static String displayString(BigDecimal inNum) {
		return (inNum.compareTo(BigDecimal.ZERO) == 0)? "": inNum.toPlainString();
	}
}
