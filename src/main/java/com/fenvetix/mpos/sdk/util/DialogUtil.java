package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.widget.Toast;

public class DialogUtil {

	public static int viewType;

	public static NoticeDialog createNoticeDialog(Context context, int viewType, String text) {
		return new NoticeDialog(context, viewType, text);
	}

	public static void showTipsPhone(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showTips(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
