package com.telvonor.mimusops.mobile.utils;

/**
 * The app's logger over android.util.Log. A null message is logged as "null" instead of making
 * android.util.Log throw, since many callers pass e.getMessage().
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(tr), tr);
	}
}
