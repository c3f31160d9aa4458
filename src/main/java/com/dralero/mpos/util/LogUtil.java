package com.dralero.mpos.util;

import android.util.Log;

public class LogUtil {

	public static final int CLOSE_LOG = 0;
	private static final String TAG = "mpos";

	public static int level = 3;

	public static void setLevel(int l) {
		level = l;
	}

	public static void d(Class<?> cls, String msg) {
		d(cls.getSimpleName(), msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (level != CLOSE_LOG) {
			Log.d(tag, msg + "");
		}
	}

	public static void i(Class<?> cls, String msg) {
		i(cls.getSimpleName(), msg);
	}

	public static void i(String tag, String msg) {
		if (level != CLOSE_LOG) {
			Log.i(tag, msg + "");
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (level != CLOSE_LOG) {
			Log.e(tag, msg + "");
		}
	}
}
