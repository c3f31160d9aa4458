/*
 * Stateless helpers for screen size, money formatting, connectivity and pixel sizes, each reading
 * the given Context's resources or system services on every call with nothing cached.
 */
package cn.brisatix.upay.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;

public class CommonUtils {

	/** 大屏（LARGE 及以上）用平板布局 */
	public static boolean isPad(Context context) {
		// The mask keeps only the size bits, so both LARGE and XLARGE screens count as a pad.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 分转元：1250 -> "12.50" */
	public static String centToString(long cents) {
		// Scale 2 puts the decimal point two digits from the right: 7 gives "0.07" and -5 gives
		// "-0.05", with no exponent notation.
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network at all returns false rather than throwing.
		return info != null && info.isConnected();
	}

	public static int dpToPx(int dp, Context context) {
		// Adding 0.5 before the cast rounds positive results to the nearest pixel: 3 dp at density
		// 1.5 is 4.5 + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWindowWidth(Context context) {
		// Width and height come from the resources' display metrics in pixels, not from any
		// window's current size.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
