package com.fenvetix.mpos.sdk.util;

import android.content.Context;

import java.util.UUID;

public class CommonUtil {

	public static Context context;

	public static String createUuid() {
		return UUID.randomUUID().toString();
	}
}
