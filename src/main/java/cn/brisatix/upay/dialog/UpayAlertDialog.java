/*
 * Shows a centred alert with an icon, a message and zero to two buttons, in one of four styles
 * chosen by which constructor is used. The constructors chain from fewest to most arguments, each
 * overwriting style, so the last one run decides it. onCreate inflates the alert layout and sizes
 * the window, bindViews shows or hides the icon animation and buttons by style, and the buttons
 * forward to the DialogClickListener without dismissing.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.ResourceHelper;

public class UpayAlertDialog extends Dialog {
	public static final int STYLE_DEFAULT = 0x0;
	public static final int STYLE_PROGRESS = 0x1;
	public static final int STYLE_BUTTON = 0x2;
	public static final int STYLE_BUTTON_TWO = 0x3;

	/**
	 * Protected so subclasses such as TicketDialog can route their own buttons to it.
	 */
	protected DialogClickListener listener;

	private Context context;
	private int style;
	private int iconRes;
	private String message;
	private String leftText;
	private String rightText;

	private ResourceHelper resources;
	private ImageView iconView;
	private TextView messageView;
	private LinearLayout buttonLayout;
	private Button leftButton;
	private Button rightButton;

	public void setListener(DialogClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets only the resource helper; context, message and style stay at their defaults, and style
	 * 0 is STYLE_DEFAULT.
	 */
	public UpayAlertDialog(Context context) {
		super(context);
		resources = new ResourceHelper(context.getPackageName());
	}
	
	 /**UpayAlertDialog with animation icon and without button to be clicked.
	 *  Default to center.*/
	public UpayAlertDialog(Context context, String message){
		this(context);
		this.context = context;
		this.message = message;
		this.style = STYLE_PROGRESS;
	}

	/** UpayAlertDialog with an icon and without buttons.
	 * Default to center.*/
	public UpayAlertDialog(Context context, int iconRes, String message){
		this(context, message);
		this.iconRes = iconRes;
		this.style = STYLE_DEFAULT;
	}

	/** UpayAlertDialog with only one button to be clicked.
	 * Default to center.*/
	public UpayAlertDialog(Context context, int iconRes, String message, String leftText, DialogClickListener listener) {
		this(context, iconRes, message);
		this.leftText = leftText;
		this.style = STYLE_BUTTON;
		setListener(listener);
	}

	/** UpayAlertDialog with two button to be clicked.
	 * Default to center.*/
	public UpayAlertDialog(Context context, int iconRes, String message, String leftText, String rightText, DialogClickListener listener) {
		// This constructor passes through the progress, icon and one-button constructors, each
		// setting style, before settling on STYLE_BUTTON_TWO.
		this(context, iconRes, message, leftText, listener);
		this.rightText = rightText;
		this.style = STYLE_BUTTON_TWO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(resources.getLayout("upay_dialog_alert"), null);
		bindViews(view);
		setContentView(view);
		// Tablets get 450dp by 580dp; when the window width is below 580 the height becomes that
		// width minus 50, so a width of 500 gives a height of 450, both then converted to pixels.
		// Phones fill the whole screen.
		if (CommonUtils.isPad(context)) {
			int width = 450;
			int height = 580;
			int curWidth = CommonUtils.getWindowWidth(context);
			if (curWidth < height) {
				height = curWidth - 50;
			}
			getWindow().setLayout(CommonUtils.dpToPx(width, context), CommonUtils.dpToPx(height, context));
		}else {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		getWindow().setBackgroundDrawableResource(resources.getColor("brisatix_upay_transparent"));
	}

	private void bindViews(View view){
		iconView = (ImageView) view.findViewById(resources.getId("dialog_img"));
		messageView = (TextView) view.findViewById(resources.getId("dialog_content"));
		buttonLayout = (LinearLayout) view.findViewById(resources.getId("dialog_layout_btns"));
		leftButton = (Button) view.findViewById(resources.getId("dialog_btn_left"));
		rightButton = (Button) view.findViewById(resources.getId("dialog_btn_right"));
		// A null or empty message shows as blank text.
		messageView.setText(TextUtils.isEmpty(message) ? "" : message);
		switch (style) {
		// The icon style hides the whole button row and sets the icon background to the
		// transparent color.
		case STYLE_DEFAULT: {
			buttonLayout.setVisibility(View.GONE);
			iconView.setImageResource(iconRes);
			iconView.setBackgroundResource(resources.getColor("brisatix_upay_transparent"));
			break;
		}
		case STYLE_PROGRESS: {
			// The progress style expects the layout to give the icon an AnimationDrawable
			// background, or the cast throws; posting the start defers it until the view is
			// attached.
			final AnimationDrawable animation = (AnimationDrawable) iconView.getBackground();
			iconView.post(new Runnable() {
				@Override
				public void run() {
					animation.start();
				}
			});
			buttonLayout.setVisibility(View.GONE);
			break;
		}
		case STYLE_BUTTON: {
			iconView.setImageResource(iconRes);
			leftButton.setText(TextUtils.isEmpty(leftText) ? "" : leftText);
			// The one-button style keeps the button row but hides the right button.
			rightButton.setVisibility(View.GONE);
			iconView.setBackgroundResource(resources.getColor("brisatix_upay_transparent"));
			break;
		}
		case STYLE_BUTTON_TWO: {
			iconView.setBackgroundResource(resources.getColor("brisatix_upay_transparent"));
			iconView.setImageResource(iconRes);
			leftButton.setText(TextUtils.isEmpty(leftText) ? ""  : leftText);
			rightButton.setText(TextUtils.isEmpty(rightText) ? "" : rightText) ;
			break;
		}
		default:
			break;
		}

		// Neither button dismisses the dialog; the listener decides, and with no listener the
		// clicks do nothing.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPosClick();
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onNegClick();
				}
			}
		});
	}
}
