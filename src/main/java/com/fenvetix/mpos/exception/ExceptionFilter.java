package com.fenvetix.mpos.exception;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import org.json.JSONException;

public class ExceptionFilter {

	/** Sends what=-2 with a BusinessException (other exceptions wrapped) to the handler. */
	public static void filter(Context context, Handler handler, Exception e) {
		BusinessException be;
		if (e instanceof BusinessException) {
			be = (BusinessException) e;
		} else if (e instanceof IOException || e instanceof JSONException) {
			be = new BusinessException("网络异常！", "06");
		} else {
			be = new BusinessException("未知错误！", "14");
		}
		handler.obtainMessage(-2, be).sendToTarget();
	}
}
