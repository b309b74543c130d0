/*
 * Null-or-empty test for text. Text of only spaces counts as not empty.
 */
package com.bralavan.mwr.publicutils;

public class StringUtils {

	/**
	 * True for null or empty text.
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}
}
