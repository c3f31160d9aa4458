/*
 * Thin wrappers over android.util.Log.e; the one-argument form logs under the tag "upay".
 */
package cn.brisatix.upay.util;

import android.util.Log;

public class AppLogger {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e("upay", msg);
	}
}
