/*
 * Runs one card-reader payment screen: it reads the store, amount and order details from the
 * starting Intent, and for a checkout first fetches a platform order id over HTTP in a
 * RequestTask. initManager then authenticates TradeManager, and SdkCallback turns each SDK state
 * or result into an integer message on handler. handleMessage is the single place that updates
 * views and starts the consume, balance inquiry or revocation. After a successful consume, the
 * record is uploaded and the SDK signature screen is launched; onActivityResult shows the receipt
 * and sets the activity result. The fields orderId, trade and receiptInfo are shared across these
 * steps, and the static taskType tells handleMessage which request just answered.
 */
package cn.brisatix.upay.mpos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisatix.upay.AppConfig;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.ThemedActivity;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.MsgInfo.MposCheckoutType;
import cn.brisatix.upay.bean.OrderMessage;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.db.FenvetixDatabaseHelper;
import cn.brisatix.upay.dialog.DialogClickListener;
import cn.brisatix.upay.dialog.TicketDialog;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.AppLogger;
import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.JsonUtils;
import cn.brisatix.upay.util.TimeUtils;

import com.dralero.mpos.bluetooth.DiscoveredDevice;
import com.fenvetix.mpos.sdk.transaction.AuthParam;
import com.fenvetix.mpos.sdk.transaction.TradeCallback;
import com.fenvetix.mpos.sdk.transaction.TradeManager;
import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 拉卡拉mpos对接类
 */
public class MposActivity extends ThemedActivity implements Handler.Callback {
	private static final String TAG = MposActivity.class.getSimpleName();
	private TradeManager posManager;
	/**
	 * Default reader address only; onCreate replaces it with AppConfig's configured value before
	 * any doTransaction call reads it.
	 */
	private String bluetoothMac = "8C:DE:52:71:F0:BD"; // 蓝牙Mac地址
	/**
	 * Static and written by every RequestTask constructor, so handleMessage routes MESSAGE_SUCCESS
	 * and MESSAGE_FAIL by the type of the most recently created task, not by the task that posted
	 * the message.
	 */
	private static int taskType;

	private Handler handler;
	private RelativeLayout mainView;
	private LinearLayout progressLayout;
	private View errorLayout;
	private View progressBar;
	private ImageView noticeImage;
	private ImageView errorImage;
	private TextView noticeText;
	private TextView errorMsgText;
	private TextView errorCodeText;
	private Button errorButton;
	private TextView orderIdText;
	private TextView orderTimeText;
	private TextView amountText;
	private TextView countDownText;

	/**
	 * Defaults to 0 when the extra is missing; shown through CommonUtils.centToString and sent to
	 * the SDK as String.valueOf(amount), e.g. 1250 becomes "1250".
	 */
	private long amount;
	/**
	 * Set in onConsumeSuccess and reused by the reverse or refund upload in onActivityResult.
	 */
	private TransactionRecord trade;
	private String currencyType;
	private String voucherNo;
	private String batchNo;
	private String orderId; // 平台订单号
	private String linkedOrderId; // 业务订单号
	private Store store;
	private Category category;
	private AuthParam initParam;
	/**
	 * Created only when the signature screen returns resultCode 0 with data; onDestroy dismisses
	 * it if still showing.
	 */
	private TicketDialog receiptDialog;
	/**
	 * Filled in onConsumeSuccess in insertion order; setResultData reads account, time, batch_no
	 * and voucher_no from it, so it must be filled before a result is set.
	 */
	private Map<String, String> receiptInfo;
	
	private String cacheDirName = "";
	private String updateFileName = "";
	/**
	 * cacheDirName is declared above, so it is already "" here and the path ends in
	 * "/.com.dralero.mPos/".
	 */
	private String updateFilePath = Environment.getExternalStorageDirectory()
			+ "/.com.dralero.mPos/" + cacheDirName;	

	/**
	 * Keeps the upload payload locally when a result upload gets a null response.
	 */
	private FenvetixDatabaseHelper dbHelper;
	/**
	 * Defaults kept when the extras are absent; blank values are turned back into "无" at each
	 * upload.
	 */
	private String operatorId = "无";
	private String remark = "无";

	/**
	 * Views and handler are built before getIntentData because its errors go through
	 * finishWithError, which writes to the views, and SDK callbacks post to the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new FenvetixDatabaseHelper(this);
		setContentView(resourceHelper.getLayout(padLayout ? "upay_activity_mpos"
				: "upay_activity_mpos_phone"));
		initViews();
		handler = new Handler(this);
		// Replaces the field default before any transaction reads bluetoothMac.
		bluetoothMac = AppConfig.getMposMac(this);
		getIntentData();
		if (null == store) {
			return; // getIntentData has shown the error
		}
		// A checkout needs a platform order id first, so initManager runs later from
		// handleOrderResult; a revoke needs an existing orderId (error 60006 if blank); any other
		// category authenticates at once.
		if (category == Category.checkout) {
			generateOrderId();
		} else if (category == Category.revoke) {
			if (TextUtils.isEmpty(orderId)) {
				finishWithError("订单号为空", "60006");
			} else {
				initManager();
			}
		} else {
			initManager();
		}
		// Runs even after an error or while the order request is pending; it sets the texts again
		// because initViews ran before the intent fields were read.
		initDisplay();
	}

	/**
	 * Looks up views by name through resourceHelper, so each layout chosen in onCreate must have
	 * these ids. Texts set here use fields that are still unset at this point.
	 */
	private void initViews() {
		mainView = (RelativeLayout) findViewById(resourceHelper.getId("mainView"));
		progressLayout = (LinearLayout) findViewById(resourceHelper.getId("llProgress"));
		errorLayout = findViewById(resourceHelper.getId("llError"));
		progressBar = findViewById(resourceHelper.getId("progressBar"));
		noticeImage = (ImageView) findViewById(resourceHelper.getId("imgNotice"));
		errorImage = (ImageView) findViewById(resourceHelper.getId("imgError"));
		startLoadingAnimation((ImageView) findViewById(resourceHelper
				.getId("imgLoading")));
		noticeText = (TextView) findViewById(resourceHelper.getId("tvNotice"));
		errorMsgText = (TextView) findViewById(resourceHelper
				.getId("tvErrorMsg"));
		errorMsgText.setSelected(true);
		errorCodeText = (TextView) findViewById(resourceHelper
				.getId("tvErrorCode"));
		countDownText = (TextView) findViewById(resourceHelper
				.getId("tvCountDownTimer"));
		countDownText.setText("");
		errorButton = (Button) findViewById(resourceHelper.getId("btnError"));
		orderTimeText = (TextView) findViewById(resourceHelper
				.getId("tvOrderTime"));
		orderTimeText.setText(TimeUtils.getDigitalTimeString(System
				.currentTimeMillis()));
		orderIdText = (TextView) findViewById(resourceHelper
				.getId("tvOrderId"));
		orderIdText.setText((TextUtils.isEmpty(orderId) ? linkedOrderId
				: orderId));
		amountText = (TextView) findViewById(resourceHelper.getId("tvAmount"));
		amountText.setText(CommonUtils.centToString(amount));
		// Only closes the screen; whatever setResult was called last is what the caller receives.
		errorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Cancels the reader's active operation before closing, since the hardware back key is
		// consumed in onKeyDown.
		findViewById(resourceHelper.getId("btnBack")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (posManager != null) {
							posManager.cancleActive();
						}
						finish();
					}
				});

	}

	/**
	 * Puts the shared status area into spinner mode; showProgressIcon is the same with a static
	 * image in place of the spinner.
	 */
	private void showProgress(String text) {
		errorLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		noticeImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		noticeText.setText(text);
	}

	private void showProgressIcon(int icon, String text) {
		errorLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		noticeImage.setVisibility(View.VISIBLE);
		noticeImage.setImageResource(icon);
		progressBar.setVisibility(View.GONE);
		noticeText.setText(text);
	}

	/**
	 * Reuses the result layout; its image and button styling stay as last set, since only
	 * showSuccess and showBalance change them.
	 */
	private void showError(String errorMsg, String errCode) {
		progressLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorMsgText.setText(errorMsg);
		errorCodeText.setText(errCode);
	}

	/**
	 * Same layout as showError but with the success image and green button; the parameters are
	 * just the two text lines.
	 */
	private void showSuccess(String errorMsg, String errCode) {
		progressLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorMsgText.setText(errorMsg);
		errorImage.setImageResource(resourceHelper
				.getDrawable("brisatix_upay_img_state_success"));
		errorButton.setBackgroundResource(resourceHelper
				.getDrawable("selector_button_green"));
		errorCodeText.setText(errCode);
	}

	/**
	 * Sets result state 0 before showing the message, so either button's finish returns it; the
	 * result code is 4 for checkout and 3 otherwise, as in setResultData. It does not finish the
	 * activity, which stays on the error screen.
	 */
	private void finishWithError(String errorMsg, String errCode) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("state", 0);
		resultIntent.putExtra("errCode", errCode);
		setResult(category == Category.checkout ? 4 : 3,
				resultIntent);
		showError(errorMsg, errCode);
	}

	/**
	 * Reads only extras that are present, so defaults survive (operatorId and remark stay "无",
	 * amount stays 0). A missing store shows 60004 but parsing goes on, and onCreate then stops on
	 * the null store. Category.valueOf throws on an unknown name.
	 */
	private void getIntentData() {
		AppLogger.e(TAG, "----------getIntentData----------------");
		Intent intent = getIntent();
		if (null != intent) {
			if (intent.hasExtra("category")) {
				category = Category.valueOf(intent.getStringExtra("category"));
			}
			if (intent.hasExtra("arg_store")) {
				store = (Store) intent.getSerializableExtra("arg_store");
			} else {
				finishWithError("商户信息获取失败...", "60004");
			}
			if (intent.hasExtra("amount")) {
				amount = intent.getLongExtra("amount", 0);
			}
			if (intent.hasExtra("curType")) {
				currencyType = intent.getStringExtra("curType");
			}
			if (intent.hasExtra("voucherNo")) {
				voucherNo = intent.getStringExtra("voucherNo");
			}
			if (intent.hasExtra("batchNo")) {
				batchNo = intent.getStringExtra("batchNo");
			}
			if (intent.hasExtra("orderId")) {
				orderId = intent.getStringExtra("orderId");
			}
			if (intent.hasExtra("operId")) {
				operatorId = intent.getStringExtra("operId");
			}
			if (intent.hasExtra("remark")) {
				remark = intent.getStringExtra("remark");
			}
		}
	}

	/**
	 * Needs the linkOrderId extra; without it error 60006 is shown and no request is made. The
	 * answer returns through onPostExecute to handleMessage, where handleOrderResult continues
	 * with initManager.
	 */
	private void generateOrderId() {
		showProgress("生成订单号");
		Intent intent = getIntent();
		if (null != intent) {
			if (intent.hasExtra("linkOrderId")) {
				linkedOrderId = intent.getStringExtra("linkOrderId");
			} else {
				finishWithError("缺少订单号...", "60006");
				return;
			}
		}

		AppLogger.e(TAG, "----------generatingOrderId----------------");
		// Positional arguments: store id, app id, app key and linked order id, read as params[0]
		// to params[3] in doInBackground.
		new RequestTask(RequestTask.TASK_TYPE_ORDER).execute(store
				.getBrisatix_store_id(), store.getBrisatix_appid(),
				store.getBrisatix_appkey(), linkedOrderId);
	}

	private void initDisplay() {
		orderIdText.setText((TextUtils.isEmpty(orderId) ? linkedOrderId
				: orderId));
		amountText.setText(CommonUtils.centToString(amount));
		orderTimeText.setText(TimeUtils.getDigitalTimeString(System
				.currentTimeMillis()));
		// Hides the error-code row whenever its text is empty and shows it otherwise, so calls
		// passing "" (as the exception paths do) leave no blank code row.
		errorCodeText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable editable) {
				errorCodeText
						.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(editable.toString())) {
					errorCodeText.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Copies the Fenvetix credentials from the store into the SDK init object; the store must not be
	 * null here.
	 */
	private AuthParam prepareInitParam(Store store) {
		AppLogger.e(TAG, "----------prepareInitParam----------------");
		showProgress("准备交易参数");
		AuthParam initParam = new AuthParam();
		initParam.setAppId(store.getLkl_appid());
		initParam.setAppKey(store.getLkl_appkey());
		initParam.setLklMposUserName(store.getLkl_mpos_username());
		initParam.setMerchantNum(store.getLkl_merchant_name());
		initParam.setLklMposPwd(store.getLkl_mpos_password());
		return initParam;
	}

	/**
	 * Order matters: the callback is set before auth so that no state change is missed. An
	 * exception is shown as an error.
	 */
	private void initManager() {
		AppLogger.e(TAG, "----------initManager----------------");
		posManager = TradeManager.getInstance();
		posManager.setCallback(new SdkCallback());
		posManager.setUpdateStatus(false);
		initParam = prepareInitParam(store);
		try {
			showProgress("开始签名认证");
			AppLogger.e("DEBUG", "---------AUTH-----"
					+ System.currentTimeMillis());
			posManager.auth(this, initParam);
			// Discovery is started with 10 as given, but transactions address the reader by
			// bluetoothMac; onDeviceDiscovered only calls super.
			posManager.btDiscover(10);
		} catch (Exception e) {
			e.printStackTrace();
			finishWithError(e.getMessage(), "");
		}
	}

	/**
	 * action uses the codes from sendCategoryMessage: 1 consume for checkout, 2 balance inquiry
	 * for query, 3 revocation for revoke, and 4 device deactivation. An SDK exception becomes an
	 * on-screen error with an empty code, which the watcher hides.
	 */
	private void doTransaction(int action) {
		try {
			switch (action) {
			case 1:
				AppLogger.e(TAG, "----------MESSAGE_CONSUME-----mCurType--"
						+ currencyType + "---mAmount--" + amount
						+ "---mBlueTooth--" + bluetoothMac + "------");
				posManager.consume(currencyType, String.valueOf(amount), "",
						bluetoothMac);
				break;
			case 2:
				posManager.balanceInquiry(bluetoothMac, null);
				break;
			case 3:
				// The manager password is masked in the log while the real value from the store
				// goes to the SDK.
				AppLogger.e(TAG,
						"----------MESSAGE_CONSUME_REVOCATION-----mVoucherNo--"
								+ voucherNo + "---mBatchNo--" + batchNo
								+ "---mAmount--" + amount + "------"
								+ "---password--"
								+ "******" + "------"
								+ "---mBlueTooth--" + bluetoothMac + "------");
				posManager.consumeRevocation(voucherNo, batchNo,
						String.valueOf(amount), null,
						store.getLkl_manager_password(), bluetoothMac);
				break;
			case 4:
				posManager.deviceDeactive("dralero", "PASSWORD_PLACEHOLDER",
						"13000000000", bluetoothMac);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			finishWithError(e.getMessage(), "");
		}
	}

	/**
	 * Revoke (message 3) enters here; it only forwards to doTransaction.
	 */
	private void runTransaction(int what) {
		doTransaction(what);
	}

	/**
	 * Turns SDK callbacks into handler messages, so view changes run in handleMessage on the
	 * thread that built the handler in onCreate. Activation, update and update-check states also
	 * drive the SDK directly from here.
	 */
	class SdkCallback extends TradeCallback {

		@Override
		public void stateChange(int state) {
			super.stateChange(state);
			AppLogger.e(TAG, "---state-----" + state);
			switch (state) {
			case TradeManager.STATE_SWIPER:
				handler.sendEmptyMessage(5);
				break;
			case TradeManager.STATE_PIN_INPUTE:
				handler.sendEmptyMessage(6);
				break;
			case TradeManager.STATE_DEVICE_CONNECTING:
				handler.sendEmptyMessage(8);
				break;
			case TradeManager.STATE_NET_CONNECTING:
				handler.sendEmptyMessage(7);
				break;
			// Requests activation with empty sn and ioc and the store's merchant value; a failure
			// is only logged, leaving "等待激活" on screen.
			case TradeManager.STATE_WAITFOR_ACTIVE:
				handler.sendEmptyMessage(12);
				String sn = "";
				String ioc = "";
				try {
					posManager.terminalActivateRequest(store
							.getLkl_merchant_name(), sn, ioc, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Message 9 starts the signature only for a revoke; a checkout reaches the signature
			// through onConsumeSuccess and messages 15 and 18.
			case TradeManager.STATE_SUCCESS:
				handler.sendEmptyMessage(9);
				break;
			// Messages 11, 13 and 10 have no case in handleMessage, so these states leave the
			// screen as it is.
			case TradeManager.STATE_UPDATE_SUCCESS:
				handler.sendEmptyMessage(11);
				break;
			case TradeManager.STATE_WAITFOR_UPDATE:
				handler.sendEmptyMessage(12);
				posManager.terminalUpdate();
				break;
			// Auth success is where the chosen transaction starts; sendCategoryMessage picks it
			// from category.
			case TradeManager.STATE_AUTH_SUCCESS:
				sendCategoryMessage();
				break;
			case TradeManager.STATE_ACTIVE_SUCCESS:
				handler.sendEmptyMessage(13);
				break;
			case TradeManager.STATE_PRINT_SUCCESS:
				handler.sendEmptyMessage(10);
				break;
			// Passes updateFileName and the file at updateFilePath as they are; failures are only
			// logged.
			case TradeManager.STATE_WAITFOR_CHECK_UPDATE:
				File updateFile = new File(updateFilePath);
				try {
					posManager.checkUpdateTerminal(updateFileName, updateFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		/**
		 * Confirms activation as soon as the result arrives; the map itself is not inspected.
		 */
		@Override
		public void onActiveResult(Map<String, String> activeResultMap) {
			super.onActiveResult(activeResultMap);

			try {
				posManager.terminalActivateConfirm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only pan and balance reach message 20; time and expir are dropped.
		 */
		@Override
		public void onBalanceInquirySuccess(String pan, String balance,
											String time, String expir) {
			Message msg = handler.obtainMessage();
			msg.what = 20;
			Bundle data = new Bundle();
			data.putString("account", pan);
			data.putString("balance", balance);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		/**
		 * Stores the record first, because onActivityResult later uploads it again. Checkout posts
		 * 15, which leads to the signature; other categories post 21, which handleMessage has no
		 * case for, since a revoke signs from STATE_SUCCESS instead.
		 */
		@Override
		public void onConsumeSuccess(TransactionRecord trade) {
			MposActivity.this.trade = trade;
			if(category==Category.checkout){
				handler.sendEmptyMessage(15);
			}else{
				handler.sendEmptyMessage(21);
			}
			receiptInfo = new LinkedHashMap<String, String>();
			receiptInfo.put("merchant_no", trade.merchantName);
			receiptInfo.put("device_no", trade.termSn);
			receiptInfo.put("agency", trade.institution);
			receiptInfo.put("voucher_no", trade.billno);
			receiptInfo.put("card_bank", trade.cardbank);
			receiptInfo.put("order_type", trade.trantype);
			receiptInfo.put("time", trade.transTime);
			receiptInfo.put("auth_no", trade.stdauthid);
			receiptInfo.put("batch_no", trade.batchno);
			receiptInfo.put("search_no", trade.serchno);
			receiptInfo.put("amount", trade.stdtrnsamt);
			receiptInfo.put("account", trade.stdpriacc);
			// Uploads as checkout or refund by category. The argument order (type, store, orderId,
			// record, operator, remark) must match the casts in doInBackground.
			new RequestTask(RequestTask.TASK_TYPE_PUT)
					.execute(
							category == Category.checkout ? MposCheckoutType.checkout
									: MposCheckoutType.refund, store, orderId,
							trade,
							(TextUtils.isEmpty(operatorId) ? "无" : operatorId),
							(TextUtils.isEmpty(remark) ? "无" : remark));
		}

		/**
		 * On ERROR_AUTH_FAIL, auth is retried with the same initParam and nothing is shown; only
		 * if that call throws does it fall through to the error message. Each further auth failure
		 * retries again.
		 */
		@Override
		public void onError(String errorCode, String errorMsg) {
			super.onError(errorCode, errorMsg);
			AppLogger.e("DEBUG", "---------onError-----"
					+ System.currentTimeMillis() + "--ErrorCode--" + errorCode);

			if (TradeManager.ERROR_AUTH_FAIL.equals(errorCode)) {
				try {
					posManager.auth(MposActivity.this, initParam);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Every other error becomes message 14, shown with "错误码:" before the code.
			Message msg = handler.obtainMessage();
			msg.what = 14;
			Bundle data = new Bundle();
			data.putString("arg_tran_error_code", errorCode);
			data.putString("arg_tran_error_msg", errorMsg);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@Override
		public void onDeviceDiscovered(DiscoveredDevice device) {
			super.onDeviceDiscovered(device);
		}
	}

	/**
	 * Single dispatcher for category codes 1 to 4 from sendCategoryMessage, SDK codes 5 to 21 from
	 * SdkCallback, 200 and 400 from RequestTask, and 3333 as a timeout. Returning false lets the
	 * Handler's own handleMessage run, which does nothing for a plain Handler.
	 */
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
		case 1:
		case 2:
		case 4:
			AppLogger.e("DEBUG", "---------AUTH:成功-----"
					+ System.currentTimeMillis());
			showProgress("签名认证成功");
			doTransaction(what);
			break;
		case 3:
			runTransaction(what);
			break;
		// The 60-second countdown starts when a card is requested and restarts at PIN entry; when
		// it ends it only clears its text and does not cancel the trade.
		case 5:
			showProgressIcon(resourceHelper.getDrawable("brisatix_img_swiper"),
					"请刷卡或插卡");
			countDownTimer.start();
			break;
		case 6:
			countDownTimer.cancel();
			showProgressIcon(resourceHelper
					.getDrawable("brisatix_img_input_pwd"), "请输入密码");
			countDownTimer.start();
			break;
		case 7:
			showProgress("正在交易请稍候...");
			break;
		case 8:
			showProgress("正在校验终端请稍候...");
			break;
		case 9:
			if (category == Category.revoke) {
				startSignature();
			}
			break;
		case 12:
			showProgress("等待激活");
			break;
		case 14:
			Bundle data = msg.getData();
			String errCode = data.getString("arg_tran_error_code");
			String errMsg = data.getString("arg_tran_error_msg");
			finishWithError(errMsg, "错误码:"+errCode);
			break;
		case 15:
			// 消费成功后进入电子签名
			handler.sendEmptyMessage(18);
			break;
		case 16:
			showProgress("激活成功");
			break;
		case 17:
			showProgress("等待激活确认");
			break;
		case 18:
			startSignature();
			break;
		case 19:
			finish();
			break;
		// The balance is shown, but the result carries only state 0, the same state an error
		// result carries.
		case 20:
			Bundle data2 = msg.getData();
			showBalance(data2.getString("account"), data2.getString("balance"));
			Intent intent_balance = new Intent();
			intent_balance.putExtra("state", 0);
			setResult(category == Category.checkout ? 4
					: 3, intent_balance);
			break;
		// A successful result upload also lands here and goes to handleQueryResult, because
		// routing uses the static taskType.
		case RequestTask.MESSAGE_SUCCESS:
			if (taskType == RequestTask.TASK_TYPE_ORDER) {
				handleOrderResult(msg);
			} else {
				handleQueryResult(msg);
			}
			break;
		case RequestTask.MESSAGE_FAIL:
			// On a null response msg.obj is the Integer 60001, so the user sees "60001" as the
			// message. A failed result upload is kept offline (onPostExecute) and ends nothing.
			if (taskType == RequestTask.TASK_TYPE_ORDER) {
				finishWithError(msg.obj.toString(), "60001");
			}
			break;
		case 3333:
			finishWithError("操作超时", "");
			break;
		}
		return false;
	}

	/**
	 * Maps category to a transaction code; any other category leaves what at 0, which
	 * handleMessage ignores.
	 */
	private void sendCategoryMessage() {
		Message msg = handler.obtainMessage();
		switch (category) {
		case checkout:
			msg.what = 1;
			break;
		case query:
			msg.what = 2;
			break;
		case revoke:
			msg.what = 3;
			break;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Only code 10000 counts as success: order_sn then becomes orderId and the SDK starts. Any
	 * other code shows the HttpResult's toString with code 60001.
	 */
	private void handleOrderResult(Message msg) {
		HttpResult result = (HttpResult) msg.obj;
		if (result.getCode() == 10000) {
			OrderMessage orderMessage = OrderMessage
					.parseHttpResultData(result);
			if (orderMessage != null) {
				orderId = orderMessage.getOrder_sn();
				initManager();
			} else {
				finishWithError("生成订单失败!", result.getCode() + "");
			}
		} else {
			finishWithError(msg.obj.toString(), "60001");
		}
	}

	private void handleQueryResult(Message msg) {
		HttpResult result = (HttpResult) msg.obj;
		if (result.getCode() == 10000) {
		}
	}

	/**
	 * Keeps only the last 8 characters of the account, e.g. "1234567890123456" (length 16) becomes
	 * substring(8, 16) = "90123456". An account of 8 or fewer characters is shown whole, and an
	 * empty one as 未知帐号. The amount text is replaced by the balance string from the SDK.
	 */
	private void showBalance(String account, String balance) {
		progressLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorImage.setImageResource(resourceHelper
				.getDrawable("brisatix_upay_img_state_success"));
		errorButton.setBackgroundResource(resourceHelper
				.getDrawable("selector_button_green"));
		errorMsgText.setVisibility(View.GONE);
		amountText.setText(balance);
		if (TextUtils.isEmpty(account)) {
			account = "未知帐号";
		} else {
			int num = account.length();
			if (num > 8) {
				account = account.substring(num - 8, num);
			}
		}
		errorCodeText.setVisibility(View.VISIBLE);
		errorCodeText
				.setText("卡号：\t" + account);
		errorButton.setVisibility(View.VISIBLE);
		amountText.setVisibility(View.VISIBLE);
		orderIdText.setVisibility(View.VISIBLE);
		orderIdText.setText("--");
	}

	/**
	 * Runs one HTTP call off the UI thread and reports back through handler. Type 0 creates the
	 * platform order and type 1 uploads a transaction result; params are positional and cast
	 * without checks.
	 */
	class RequestTask extends AsyncTask<Object, Void, HttpResult> {
		final static int TASK_TYPE_ORDER = 0;
		final static int TASK_TYPE_PUT = 1;

		final static int MESSAGE_SUCCESS = 200;
		final static int MESSAGE_FAIL = 400;
		private int type;
		private Data requestData;

		/**
		 * 0为下订单 1为put结果
		 * 
		 * @param type
		 */
		RequestTask(int type) {
			this.type = type;
			MposActivity.taskType = type;
		}

		/**
		 * A null result becomes MESSAGE_FAIL with obj 60001, and for an upload the Data built in
		 * doInBackground is saved through dbHelper. Any non-null result is MESSAGE_SUCCESS
		 * whatever its code; handleOrderResult checks the code.
		 */
		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			Message msg = handler.obtainMessage();
			if (null == result) {
				msg.obj = 60001;
				msg.what = MESSAGE_FAIL;
				if (type == TASK_TYPE_PUT) {
					if (null != requestData) {
						dbHelper.insert(requestData);
					}
				}
			} else {
				msg.obj = result;
				msg.what = MESSAGE_SUCCESS;
			}
			handler.sendMessage(msg);
		}

		/**
		 * Any other type returns null, which onPostExecute treats as a failure.
		 */
		@Override
		protected HttpResult doInBackground(Object... params) {
			if (type == TASK_TYPE_ORDER) {
				long start = System.currentTimeMillis();
				HttpResult result = PayApi.genFenvetixOrderInfo(params[0]
						.toString(), params[1].toString(), params[2]
						.toString(), params[3].toString());
				long end = System.currentTimeMillis();

				Log.e(TAG,
						"------------------拉卡拉生成订单信息耗时------------------------");
				Log.e(TAG, "开始请求时间：" + start + "----结束请求时间：" + end + "----耗时："
						+ (end - start) + "毫秒");

				return result;
			} else if (type == TASK_TYPE_PUT) {
				// Built before the network call, so onPostExecute can save it if the upload
				// returns null.
				requestData = new Data();
				Store store = (Store) params[1];
				requestData.setBrisatix_store_id(store.getBrisatix_store_id());
				requestData.setBrisatix_app_id(store.getBrisatix_appid());
				requestData.setBrisatix_app_key(store.getBrisatix_appkey());
				requestData.setBrisatix_order_sn(params[2].toString());
				requestData.setOrder_pay_detail(JsonUtils
						.toJson((TransactionRecord) params[3]));
				requestData.setType((MposCheckoutType) params[0]);
				requestData.setOperator(params[4].toString());
				requestData.setRemark(params[5].toString());

				long start = System.currentTimeMillis();
				HttpResult result = PayApi.putResultToServer(
						(MposCheckoutType) params[0], store,
						params[2].toString(),
						(TransactionRecord) params[3],
						params[4].toString(), params[5].toString());
				long end = System.currentTimeMillis();
				Log.e(TAG,
						"------------------拉卡拉订单信息上送耗时------------------------");
				Log.e(TAG, "开始请求时间：" + start + "----结束请求时间：" + end + "----耗时："
						+ (end - start) + "毫秒");

				return result;
			}
			return null;
		}

	}

	/**
	 * Counts 60 s down in 1 s ticks. countDownAnimation is declared below but is read only in
	 * onTick, after construction has finished.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		/**
		 * 定时器回调函数
		 */
		@Override
		public void onFinish() {
			countDownText.setText("");
		}

		/**
		 * 计时
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			countDownAnimation.setDuration(800);
			// Whole seconds remaining, rounded down, e.g. 10500 ms shows 10; from 10 down the text
			// turns red and grows from 20 to 24.
			final int second = (int) (millisUntilFinished / 1000);
			countDownText
					.setTextColor(getResources().getColor(
							resourceHelper
									.getColor(second < 11 ? "brisatix_upay_common_red"
											: "brisatix_upay_common_green")));
			countDownText.setTextSize(second < 11 ? 24 : 20);
			countDownText.setText(String.valueOf(second));
			countDownText.startAnimation(countDownAnimation);
		}

	};
	/**
	 * Scales from 1.5 times to normal size around the view centre; each tick sets 800 ms and
	 * restarts it.
	 */
	private final ScaleAnimation countDownAnimation = new ScaleAnimation(1.5f, 1.0f,
			1.5f, 1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);

	/**
	 * Launches the SDK signature screen with request code 0, and its outcome comes back in
	 * onActivityResult. A failure is only logged and the screen stays as it was.
	 */
	private void startSignature() {

		try {
			posManager.elecSignature(this, 0);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * resultCode 0 with data is a captured signature: the result is set before the receipt dialog
	 * opens, so both dialog buttons finish with it. resultCode 2 triggers a second upload from the
	 * same trade. Any other code, including 0 without data, asks again and relaunches the
	 * signature.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 0 && data != null) {

			setResultData();
			Bundle bundle = data.getExtras();
			Bitmap bitmap = bundle.getParcelable("bmpData");
			receiptDialog = new TicketDialog(this, bitmap, receiptInfo);
			receiptDialog.setListener(new DialogClickListener() {
				@Override
				public void onPosClick() {
					finish();
				}

				@Override
				public void onNegClick() {
					finish();
				}
			});
			receiptDialog.show();
			// Hides the main screen behind the receipt dialog and makes the window background
			// transparent.
			hideMainView();
		} else if (resultCode == 2) {
			if (category == Category.checkout) {
				// A checkout is uploaded as a reverse and reported as failed; a revoke is
				// uploaded as a refund and reported as success.
				new RequestTask(RequestTask.TASK_TYPE_PUT).execute(
						MposCheckoutType.reverse, store, orderId, trade,
						(TextUtils.isEmpty(operatorId) ? "无" : operatorId),
						(TextUtils.isEmpty(remark) ? "无" : remark));
				finishWithError("交易失败", "已冲正...");
			} else {
				new RequestTask(RequestTask.TASK_TYPE_PUT).execute(
						MposCheckoutType.refund, store, orderId, trade,
						(TextUtils.isEmpty(operatorId) ? "无" : operatorId),
						(TextUtils.isEmpty(remark) ? "无" : remark));
				showSuccess("交易成功", "已退款");
				setResultData();
			}
		} else {
			Toast.makeText(this, "请签名", Toast.LENGTH_SHORT).show();
			startSignature();
		}
	}

	private void hideMainView() {
		mainView.setVisibility(View.INVISIBLE);
		getWindow().setBackgroundDrawableResource(
				resourceHelper.getColor("brisatix_upay_transparent"));
	}

	/**
	 * Precondition: receiptInfo has been filled by onConsumeSuccess. The result code matches
	 * finishWithError (4 for checkout, 3 otherwise), with state REVOKED or PAID.
	 */
	private void setResultData() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("orderId", orderId);
		resultIntent.putExtra("amount", amount);
		resultIntent.putExtra("account", receiptInfo.get("account"));
		resultIntent.putExtra("time", receiptInfo.get("time"));
		resultIntent.putExtra("state",
				category == Category.revoke ? UpayResult.REVOKED
						: UpayResult.PAID);
		resultIntent.putExtra("batchNo", receiptInfo.get("batch_no"));
		resultIntent.putExtra("voucherNo", receiptInfo.get("voucher_no"));
		resultIntent.putExtra("payMethod", PayMethod.UPAY_FENVETIX.name());
		setResult(
				category == Category.checkout ? 4 : 3,
				resultIntent);
	}

	/**
	 * Cancels the countdown so ticks stop updating views, closes the dialog if it is open, and
	 * stops discovery. posManager is null when initManager never ran, and the resulting exception
	 * is caught.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		countDownTimer.cancel();
		if (null != receiptDialog && receiptDialog.isShowing())
			receiptDialog.dismiss();
		try {
			posManager.stopDiscover();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The hardware back key is consumed, so leaving goes through btnBack, which also cancels the
	 * reader, or btnError.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
