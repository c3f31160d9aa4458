package com.fenvetix.mpos.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small notice: the text, with a spinner for viewType 0 (work in progress).
 * Dialog.dismiss() already posts to the dialog's thread when called from another one.
 */
public class NoticeDialog extends Dialog {

	public NoticeDialog(Context context, int viewType, String text) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(pad, pad, pad, pad);
		if (viewType == 0) {
			layout.addView(new ProgressBar(context));
		}
		TextView textView = new TextView(context);
		textView.setPadding(pad, 0, 0, 0);
		textView.setText(text);
		layout.addView(textView);
		setContentView(layout);
	}
}
