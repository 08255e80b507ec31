package com.pelvitix.util;

import android.util.Base64;

/**
 * Base64 (android.util.Base64); decode throws IllegalArgumentException on bad input.
 */
public final class Base64Util {

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	public static String encodeToString(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}
