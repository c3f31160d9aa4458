/*
 * Shows a read-only payment receipt built from a string map and an optional signature bitmap. The
 * constructor stores the map, bitmap and context; onCreate picks a tablet or phone layout, fills
 * the text views from the map in bindViews and sizes the window. The print button is hidden, so
 * the confirm button is the only visible control, and the dialog cannot be cancelled by touch or
 * back key. Clicks go to the listener inherited from UpayAlertDialog, set with setListener.
 */
package cn.brisatix.upay.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.ResourceHelper;

import java.util.Map;

public class TicketDialog extends UpayAlertDialog implements View.OnClickListener {
	/** 商户号 */
	public static final String MERCHANT_NO = "merchant_no";
	/** 终端号 */
	public static final String DEVICE_NO = "device_no";
	/** 支付机构 */
	public static final String AGENCY = "agency";
	/** 流水号 */
	public static final String VOUCHER_NO = "voucher_no";
	/** 发卡行 */
	public static final String CARD_BANK = "card_bank";
	/** 交易类型 */
	public static final String ORDER_TYPE = "order_type";
	/** 时间 */
	public static final String TIME = "time";
	/** 验证码 */
	public static final String AUTH_NO = "auth_no";
	/** 批次号 */
	public static final String BATCH_NO = "batch_no";
	/** 支付宝Trade-no */
	public static final String SEARCH_NO= "search_no";
	/** 交易金额 */
	public static final String AMOUNT = "amount";
	/** 商家账号 */
	public static final String ACCOUNT = "account";

	/**
	 * Held here because the parent's one-argument constructor does not store the context, and this
	 * class's onCreate inflates with it.
	 */
	private Context context;
	private Map<String, String> data;
	/**
	 * May be null; then the signature view keeps whatever the layout gives it.
	 */
	private Bitmap signature;

	private ResourceHelper resourceHelper;

	public TicketDialog(Context context, Bitmap signature, Map<String, String> data) {
		super(context);
		this.signature = signature;
		this.context = context;
		this.data  = data;

		resourceHelper = new ResourceHelper(context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Overrides the parent's onCreate without calling it, so none of the alert layout or
		// sizing applies.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);

		boolean isPad = CommonUtils.isPad(context);
		String fileName = "upay_dialog_ticket_phone";
		if(isPad) {
			fileName = "upay_dialog_ticket";
		}

		View view = inflater.inflate(resourceHelper.getLayout(fileName), null);
		bindViews(view);
		setContentView(view);
		int width = CommonUtils.getWindowWidth(context);
		int height = CommonUtils.getWindowHeight(context);
		// Tablets use 450dp by 580dp, with the height cut to the window height minus 50dp when the
		// window is shorter; for example at density 2 a 1000px window turns 1160px into 900px.
		if(isPad)
		{
			int dialogWidth = 450;
			int dialogHeight = CommonUtils.dpToPx(580, context);

			if(height < dialogHeight){
				dialogHeight = height - CommonUtils.dpToPx(50, context);
			}
			getWindow().setLayout(CommonUtils.dpToPx(dialogWidth, context),
					dialogHeight);
		}else {
			// Phones get a square window whose side is the smaller screen dimension, such as 1080
			// by 1080 on a 1080 by 1920 portrait screen.
			if(width > height) {
				getWindow().setLayout(height, height);
			}else {
				getWindow().setLayout(width, width);
			}
		}

		getWindow().setBackgroundDrawableResource(resourceHelper.getColor("brisatix_upay_transparent"));
	}
	
	private void bindViews(View view){
		TextView merchantNoText = (TextView) view.findViewById(resourceHelper.getId("tv_merchant_no"));
		TextView deviceNoText = (TextView) view.findViewById(resourceHelper.getId("tv_device_no"));
		TextView agencyText = (TextView) view.findViewById(resourceHelper.getId("tv_agency"));
		TextView cardBankText = (TextView) view.findViewById(resourceHelper.getId("tv_card_bank"));
		TextView orderTypText = (TextView) view.findViewById(resourceHelper.getId("tv_order_type"));
		TextView voucherText = (TextView) view.findViewById(resourceHelper.getId("tv_order_no"));
		TextView timeText = (TextView) view.findViewById(resourceHelper.getId("tv_time"));
		TextView authNoText = (TextView) view.findViewById(resourceHelper.getId("tv_auth_no"));
		TextView batchNoText = (TextView) view.findViewById(resourceHelper.getId("tv_batch_no"));
		TextView amountText = (TextView) view.findViewById(resourceHelper.getId("tv_amount"));
		ImageView signatureView = (ImageView) view.findViewById(resourceHelper.getId("img_signature"));
		Button btnNoPrint = (Button) view.findViewById(resourceHelper.getId("dialog_btn_no_print"));
		// The no-print button is relabelled as the plain confirm button, and the print button is
		// removed from the layout below.
		btnNoPrint.setText(resourceHelper.getString("brisatix_upay_text_ok"));
		btnNoPrint.setOnClickListener(this);
		Button btnPrint = (Button) view.findViewById(resourceHelper.getId("dialog_btn_print"));
		btnPrint.setOnClickListener(this);
		btnPrint.setVisibility(View.GONE);
		// The merchant number field shows the ACCOUNT entry; a key missing from the map passes
		// null to setText.
		merchantNoText.setText(data.get(ACCOUNT));
		deviceNoText.setText(data.get(DEVICE_NO));
		agencyText.setText(data.get(AGENCY));
		cardBankText.setText(data.get(CARD_BANK));
		voucherText.setText(data.get(VOUCHER_NO));
		orderTypText.setText(data.get(ORDER_TYPE));
		timeText.setText(data.get(TIME));
		batchNoText.setText(data.get(BATCH_NO));
		authNoText.setText(data.get(AUTH_NO));
		amountText.setText(data.get(AMOUNT));
		if (null != signature) {
			signatureView.setImageBitmap(signature);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The confirm button only notifies the listener and leaves the dialog open, so the
		// listener has to dismiss it.
		if (id == resourceHelper.getId("dialog_btn_no_print")) {
			if (null != listener) {
				listener.onPosClick();
			}
		} else if (id == resourceHelper.getId("dialog_btn_print")) {
			if (null != listener) {
				listener.onNegClick();
			}
			dismiss();
		}
	}
	
}
