package com.zallenex.learne;

import android.util.Log;

/**
 * The app's one logger; messages are written only in debug builds.
 */
public class LogUtil {
	private static final String TAG = "learnE";

	public static void i(String msg) {
		if (BuildConfig.DEBUG)
			Log.i(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		if (BuildConfig.DEBUG)
			Log.w(TAG, String.valueOf(msg));
	}

	public static void d(Class<?> cls, String msg) {
		d(cls.getSimpleName() + ": " + msg);
	}
}
