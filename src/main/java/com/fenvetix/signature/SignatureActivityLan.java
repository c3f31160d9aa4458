/*
 * Runs a landscape signature screen for a card transaction. onCreate reads the trade record, the
 * upload type and the result type from the intent. Once the window is attached, the pad, the
 * buttons and a 120-second countdown are built. The countdown and worker threads reach the UI only
 * through SignatureHandler messages, and they share the stopped flag, which submitting, reversing
 * or destroying sets to halt the countdown. Confirming captures the drawn bitmap and starts
 * submitSignature, which writes a composed JPEG and uploads it. A timeout, or four failed uploads
 * when type is 0, leads to reverseTrade, and the handler turns each outcome into an activity
 * result.
 */
package com.fenvetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.sdk.connect.TradeRequests;
import com.fenvetix.mpos.sdk.transaction.TransactionRecord;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.DialogUtil;
import com.fenvetix.mpos.sdk.util.NoticeDialog;
import com.fenvetix.mpos.sdk.util.ResourceUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignatureActivityLan extends Activity {

	private SignatureView signatureView;

	/**
	 * Shared with the handler, which dismisses it before showing a new one, so at most one notice
	 * dialog is referenced at a time.
	 */
	NoticeDialog noticeDialog;

	private TransactionRecord trade;

	/**
	 * Captured from the pad on confirm; saveSignatureFile draws it into the upload image and the
	 * handler returns a scaled copy of it.
	 */
	Bitmap signatureBitmap;

	private String tradeEigenvalue;

	public static final int SIGN = 101;

	/**
	 * Upload mode from the intent extra "type", default 0: after four failed uploads, 0 asks for a
	 * reversal and 1 returns the result anyway.
	 */
	private int type;

	private Handler handler;

	private boolean stopped = false;// 停止执行

	private boolean customSignature = false; // 是否是自定义签名

	TextView noticeText;

	/**
	 * Chooses what message 3 hands back: 0 the scaled bitmap, 1 the saved file's path, 2 both; 0
	 * also makes onDestroy delete the file.
	 */
	int resultType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdByName(getApplicationContext(), "layout",
				"activity_sign_lan"));
		Intent intent = getIntent();
		trade = (TransactionRecord) intent.getSerializableExtra("trade");
		type = intent.getIntExtra("type", 0);
		resultType = intent.getIntExtra("resType", 0);
		tradeEigenvalue = AppSession.param.trade_eigenvalue;
		stopped = false;

		// Created here, so its messages are handled on this thread, while the countdown and upload
		// threads only post to it.
		handler = new SignatureHandler(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Pad sizing and the countdown start here, after the window is attached, rather than in
		// onCreate.
		this.setupViews();
	}

	@SuppressWarnings("deprecation")
	private void setupViews() {
		LinearLayout signatureLayout = (LinearLayout) findViewById(ResourceUtil
				.getIdByName(getApplicationContext(), "id", "layout"));
		Display display = this.getWindowManager().getDefaultDisplay();

		// 获取签名图片宽和长
		int width = display.getWidth() - SignatureActivityLan.dip2px(this, 32)
				* 2;

		// 签名板宽高
		int signatureWidth = display.getWidth() - SignatureActivityLan.dip2px(this, 32)
				* 2;

		// 设置签名图片宽高
		int framePadding = dip2px(getApplicationContext(), 4);
		// Width is the display width minus 32dp on each side and height a third of it, and the
		// frame adds 4dp: a 1280px display at density 2 gives a 1152×384 pad in a 1160×392 frame.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				width + framePadding, width / 3 + framePadding);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		signatureLayout.setLayoutParams(imageParams);

		// 设置签名View宽高
		signatureView = new SignatureView(this, tradeEigenvalue, width,
				width / 3);
		// Computed the same way as width, so the view's layout size always matches the size it was
		// constructed with.
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				signatureWidth, signatureWidth / 3);
		signatureView.setLayoutParams(viewParams);

		signatureLayout.addView(signatureView);
		signatureView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

		});

		LinearLayout confirm = (LinearLayout) findViewById(ResourceUtil.getIdByName(
				getApplicationContext(), "id", "confirm"));
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty pad only shows a toast; otherwise the bitmap is captured before message
				// 4, because submitSignature and the handler read signatureBitmap.
				if (!signatureView.isDraw()) {
					Toast.makeText(SignatureActivityLan.this, "请签名！",
							Toast.LENGTH_SHORT).show();
				} else {
					signatureBitmap = signatureView.saveCanvas();
					handler.sendEmptyMessage(4);
				}
			}

		});

		LinearLayout reset = (LinearLayout) findViewById(ResourceUtil.getIdByName(
				getApplicationContext(), "id", "reset"));
		reset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the pad only; the countdown keeps running.
				signatureView.resetCanvas();
			}

		});

		ImageView cancle = (ImageView) findViewById(ResourceUtil.getIdByName(
				getApplicationContext(), "id", "cancle"));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancel();
			}

		});

		noticeText = (TextView) findViewById(ResourceUtil.getIdByName(
				getApplicationContext(), "id", "signature_notice"));

		ViewGroup.LayoutParams layout = noticeText.getLayoutParams();

		// The notice's layout type picks the countdown text: in a LinearLayout it shows bare
		// seconds, in a RelativeLayout a full sentence, and any other parent leaves the default
		// false.
		if (layout instanceof LinearLayout.LayoutParams) {
			customSignature = true;
		}
		if (layout instanceof RelativeLayout.LayoutParams) {
			customSignature = false;
		}

		new Thread() {

			@Override
			public void run() {
				// Posts message 5 once a second from 120 down to 0, and the loop ends early once
				// stopped is set. An interrupted sleep skips the decrement, so that second
				// repeats.
				int i = 120;
				while (i >= 0 && !stopped) {
					Message message = new Message();
					message.what = 5;

					LogUtil.d(
							getClass(),
							"isCustom" + customSignature
									+ "");
					if (customSignature) {
						message.obj = String.valueOf(i);
					} else {
						message.obj = "请在" + i + "秒内，在白色框内签字";
					}

					handler.sendMessage(message);

					LogUtil.d(getClass(), "计时器" + i);
					try {
						Thread.sleep(1000);
						i--;
					} catch (InterruptedException e) {
					}
				}
				// i is negative only when the whole countdown ran out, not when stopped ended it.
				// Message 0 requests a reversal unless the trade type is one of the two listed;
				// for the first listed type the screen just closes, and for the second nothing
				// happens here.
				if (i < 0) {
					if (!trade.trantype.equals("消费撤销")
							&& !trade.trantype.equals("预授权完成撤销")) {
						handler.sendEmptyMessage(0);
					}

					if (i < 0) {
						if (trade.trantype.equals("消费撤销")
								&& !trade.trantype.equals("预授权完成撤销")) {
							finish();
						}
					}

				}
			};

		}.start();
	}

	/**
	 * Result code 1 covers the close button, the back key and both reversal-failure timer tasks.
	 */
	final void cancel() {
		setResult(1);
		finish();
	}

	/**
	 * Multiplies by the screen density and adds 0.5 so the cast rounds to nearest: 3dp at density
	 * 1.5 gives 4.5 + 0.5, cast to 5.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float density = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * density + 0.5f);
	}

	final void submitSignature() {
		if (noticeDialog != null) {
			noticeDialog.dismiss();
			noticeDialog = null;
		}
		// Setting stopped before the upload keeps the countdown from also reaching zero and
		// requesting a reversal.
		stopped = true;
		showNoticeDialog(0, "提交电子签名,请稍候...");

		new Thread() {

			public void run() {

				try {
					String filename = trade.billno + ".jpeg";
					saveSignatureFile(filename);
					// At most four upload attempts, i = 0 to 3, and the first success sends 3.
					// Because the i > 3 checks run first, the fifth pass sends 0 (reversal) when
					// type is 0 or 3 (return result) when type is 1.
					int i = 0;
					while (true) {
						if (i > 3 && type == 0) {
							LogUtil.d(getClass(), "签名" + i);
							handler.sendEmptyMessage(0);
							return;
						}
						if (i > 3 && type == 1) {
							handler.sendEmptyMessage(3);
							return;
						}
						if (TradeRequests.signInteract(signatureFile,
								"", filename)) {
							handler.sendEmptyMessage(3);
							return;
						}
						i++;
					}

				} catch (Exception e2) {
					// Any failure, including building the file, closes the wait dialog and passes
					// the exception to ExceptionFilter together with this handler.
					if (noticeDialog != null) {
						noticeDialog.dismiss();
						noticeDialog = null;
					}
					com.fenvetix.mpos.exception.ExceptionFilter.filter(
							SignatureActivityLan.this, handler, e2);
				}
			}
		}.start();
	}

	File signatureFile;

	/**
	 * Collects merchant, terminal and trade fields under keys 0 to 10 in drawing order;
	 * SignatureFileBuilder looks them up by index, so the keys must stay contiguous from 0.
	 */
	private void saveSignatureFile(String filename) {

		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		map.put(0, AppSession.user.merchantid);
		map.put(1, AppSession.param.termksn);
		// Appending "" turns each value into a string, so a null trade field is drawn as the text
		// null.
		map.put(2, trade.institution + "");
		map.put(3, trade.stdpriacc + "");
		map.put(4, trade.cardbank + "");
		map.put(5, trade.trantype + "");
		map.put(6, trade.transTime + "");
		map.put(7, trade.stdauthid + "");
		map.put(8, trade.batchno + "");
		map.put(9, trade.syspreferno + "");
		map.put(10, trade.stdtrnsamt + "");

		File[] fs = this.getFilesDir().listFiles();
		for (File f : fs) {
			if (f.getName().endsWith(".jpeg")) {
				// Old JPEGs are removed before the new one is written.
				f.delete();
			}
		}
		// The file is named after the trade's bill number with a .jpeg suffix, inside the app's
		// files directory.
		String path = getFilesDir() + "/" + filename;
		SignatureFileBuilder fileBuilder = new SignatureFileBuilder(
				getApplicationContext(), map, signatureBitmap, path);
		// Kept in a field so the upload, the handler's path result and onDestroy all use the same
		// file; it is null if the builder could not write it.
		signatureFile = fileBuilder.createSignatureFile();

	}

	final void reverseTrade() {
		if (noticeDialog != null) {
			noticeDialog.dismiss();
			noticeDialog = null;
		}
		stopped = true;
		showNoticeDialog(0, "正在冲正，请稍候...");

		new Thread() {

			public void run() {
				try {
					// At most four attempts: the first success sends 2, and four failures or any
					// exception send 1.
					for (int i = 0; i <= 3; i++) {
						if (TradeRequests.reverseInteract()) {
							handler.sendEmptyMessage(2);
							return;
						}
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * When appscreenflag is "1", DialogUtil.viewType is forced to 3 before the dialog is created;
	 * the dialog is stored so later steps can dismiss it.
	 */
	final void showNoticeDialog(int viewType, String noticeContent) {
		if (AppSession.appscreenflag.equals("1")) {
			DialogUtil.viewType = 3;
		}
		noticeDialog = DialogUtil.createNoticeDialog(
				SignatureActivityLan.this, viewType, noticeContent);
		noticeDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The file is kept when the caller receives its path (result types 1 and 2) and deleted
		// when only the bitmap is returned.
		if (resultType == 0 && signatureFile != null && signatureFile.exists())
			signatureFile.delete();

		// Also ends the countdown loop, which checks this flag before each message.
		stopped = true;

		if (noticeDialog != null) {
			noticeDialog.dismiss();
			noticeDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the close button and returns result 1 before the default key handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
}
