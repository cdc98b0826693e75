/*
 * Sends debug, info, warning and error messages to android.util.Log under one fixed tag, so all of
 * the library's output can be filtered together.
 */
package com.jalreza.common;

/**
 * The library's logging, over android.util.Log with one tag.
 */
public class Log {
	private static final String TAG = "jalreza";

	public static void d(String msg) {
		// String.valueOf turns a null message into the text "null" instead of handing null to the
		// platform log.
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void d(Throwable e) {
		// The throwable's toString is the message, and the throwable itself supplies the stack
		// trace.
		android.util.Log.d(TAG, String.valueOf(e), e);
	}

	public static void d(String msg, Throwable e) {
		android.util.Log.d(TAG, String.valueOf(msg), e);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void i(Throwable e) {
		android.util.Log.i(TAG, String.valueOf(e), e);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void w(Throwable e) {
		android.util.Log.w(TAG, String.valueOf(e), e);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		android.util.Log.e(TAG, String.valueOf(e), e);
	}
}
