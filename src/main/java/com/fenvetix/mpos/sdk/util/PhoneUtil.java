package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class PhoneUtil {

	public static String getPhoneId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "000000000000000" : id;
	}
}
