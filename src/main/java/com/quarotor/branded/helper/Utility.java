package com.quarotor.branded.helper;

public class Utility {

	// The first length characters of the text
	public static String truncate(String text, int length) {
		// Text no longer than length is returned as it is; null text throws.
		return text.length() > length ? text.substring(0, length) : text;
	}
}
