/*
 * Turns the activity's numeric messages into UI steps on the thread that created the handler. Code
 * 5 updates the countdown text, 4 starts the upload, 3 returns the signature and 0 starts a
 * reversal. Code 2 reports a successful reversal, and 1 or -2 report a failed one. Each code has
 * its own if and the codes are distinct, so one message runs at most one branch. Failure branches
 * show a dialog and schedule a task that cancels the activity after three seconds.
 */
package com.fenvetix.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.DialogUtil;

import java.util.Timer;

class SignatureHandler extends Handler {

	final SignatureActivityLan activity;

	SignatureHandler(SignatureActivityLan a) {
		activity = a;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// 异常消息，obj 为 BusinessException
		if (msg.what == -2) {
			// obj must be a BusinessException; its message is shown, and three seconds later the
			// screen cancels with result 1.
			BusinessException e = ((BusinessException) msg.obj);
			if (activity.noticeDialog != null) {
				activity.noticeDialog.dismiss();
				activity.noticeDialog = null;
			}
			activity.showNoticeDialog(3, "冲正失败:"
					+ e.getExceptionMsg());
			new Timer().schedule(new ReversalTimeoutTask(this), 3000);
		}

		// 冲正
		if (msg.what == 0) {
			LogUtil.d(getClass(), "chongzheng");
			activity.reverseTrade();
		}

		// 签名超时 冲正成功
		if (msg.what == 2) {
			// The tip appears only for screen flags 1 and 2, but result 2 is set and the screen
			// closes in every case.
			if (AppSession.appscreenflag.equals("1")) {
				DialogUtil.showTipsPhone(activity,
						"签名超时，交易已冲正！", Toast.LENGTH_LONG);
			} else if (AppSession.appscreenflag.equals("2")) {
				DialogUtil.showTips(activity,
						"签名超时，交易已冲正！", Toast.LENGTH_LONG);
			}
			activity.setResult(2);
			activity.finish();
		}

		// 冲正失败
		if (msg.what == 1) {
			if (activity.noticeDialog != null) {
				activity.noticeDialog.dismiss();
				activity.noticeDialog = null;
			}
			activity.showNoticeDialog(3, "冲正失败，请进行手工对账！");
			new Timer().schedule(new ReversalFailTask(this), 3000);
		}

		// 返回签名结果
		if (msg.what == 3) {

			// Result type 0 returns a copy scaled to 90%, so 1152×384 becomes about 1037×346; the
			// original is recycled only after the copy exists.
			if (activity.resultType == 0) {
				Matrix matrix = new Matrix();
				matrix.postScale(0.9f, 0.9f);

				Bitmap resizeBmp = Bitmap.createBitmap(activity.signatureBitmap,
						0, 0, activity.signatureBitmap.getWidth(),
						activity.signatureBitmap.getHeight(), matrix, true);
				Intent result = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("bmpData", resizeBmp);
				result.putExtras(b);
				activity.setResult(0, result);
				activity.signatureBitmap.recycle();

				activity.finish();
			}

			// Type 1 returns only the file path and relies on signatureFile being non-null.
			if (activity.resultType == 1) {
				Intent result = new Intent();
				result.putExtra("path", activity.signatureFile.getAbsolutePath());
				activity.setResult(0, result);
				activity.finish();
			}

			// Type 2 returns both the scaled bitmap and the file path.
			if (activity.resultType == 2) {
				Matrix matrix = new Matrix();
				matrix.postScale(0.9f, 0.9f);

				Bitmap resizeBmp = Bitmap.createBitmap(activity.signatureBitmap,
						0, 0, activity.signatureBitmap.getWidth(),
						activity.signatureBitmap.getHeight(), matrix, true);
				Intent result = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("bmpData", resizeBmp);
				result.putExtras(b);
				result.putExtra("path", activity.signatureFile.getAbsolutePath());
				activity.setResult(0, result);
				activity.signatureBitmap.recycle();

				activity.finish();
			}

		}

		// 提交电子签名
		if (msg.what == 4) {
			activity.submitSignature();
		}

		// 提示语倒计时
		if (msg.what == 5) {
			// Colours the seconds red by length. The sentence is 12 characters plus the digits, so
			// 15, 14 or 13 means a 3-, 2- or 1-digit count starting at index 2; for example, 120
			// spans indices 2 to 5. Bare custom counts are at most 3 characters and stay
			// uncoloured.
			String notice = (String) msg.obj;
			SpannableStringBuilder style = new SpannableStringBuilder(notice);
			// 提示语长度
			int len = notice.length();

			// 设置部分文字颜色
			if (len == 15) {
				style.setSpan(new ForegroundColorSpan(Color.RED), 2, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (len == 14) {
				style.setSpan(new ForegroundColorSpan(Color.RED), 2, 4,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (len == 13) {
				style.setSpan(new ForegroundColorSpan(Color.RED), 2, 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// 配置给signatureNotice
			activity.noticeText.setText(style);

		}
	}

}
