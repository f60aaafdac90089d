/*
 * Wraps android.util.Log so that info and debug lines are written only in debug builds, fixed by
 * BuildConfig.DEBUG when the class loads, while error lines are always written.
 */
package com.pp.sdk;

import android.util.Log;

import com.calraria.babyfish.BuildConfig;

public class PPLogUtil {
	private static final String TAG = "PPLog";
	private static final boolean isdebug = BuildConfig.DEBUG;

	public static boolean isIsdebug() {
		return isdebug;
	}

	public static void i(String msg) {
		if (isdebug) Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (isdebug) Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isdebug) Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
