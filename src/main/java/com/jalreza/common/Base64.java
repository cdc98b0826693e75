package com.jalreza.common;

public class Base64 {
	/**
	 * Decodes the base64 part of a data: URL.
	 */
	public static byte[] decode(String data) {
		// Bad input throws IllegalArgumentException rather than giving null.
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
