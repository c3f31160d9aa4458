/*
 * Keeps the paired card reader and printer in the private SharedPreferences file "upay_config",
 * one key per value. The setters write MAC and name together with apply(), which updates the
 * in-memory values at once and writes to disk in the background; the getters return null until a
 * value has been set.
 */
package cn.brisatix.upay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 已配对的刷卡器与打印机（SharedPreferences）
 */
public class AppConfig {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("upay_config", Context.MODE_PRIVATE);
	}

	public static String getMposMac(Context context) {
		return prefs(context).getString("mpos_mac", null);
	}

	public static String getMposName(Context context) {
		return prefs(context).getString("mpos_name", null);
	}

	public static void setMposMac(Context context, String mac, String name) {
		prefs(context).edit().putString("mpos_mac", mac).putString("mpos_name", name).apply();
	}

	public static String getPrinterName(Context context) {
		return prefs(context).getString("printer_name", null);
	}

	/**
	 * The MAC is stored under printer_mac next to printer_name.
	 */
	public static void setPrinterMac(Context context, String mac, String name) {
		prefs(context).edit().putString("printer_mac", mac).putString("printer_name", name).apply();
	}
}
