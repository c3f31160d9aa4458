/*
 * Runs one Alipay or WeChat payment or revocation, with the intent extras as input and the
 * activity result as output. onCreate reads the store, amount and order fields, then either starts
 * PayTask at once for a revoke or opens CaptureActivity to scan the buyer's code, and
 * onActivityResult starts PayTask with the scanned code. PayTask makes the network calls off the
 * main thread, keeps querying until the order leaves the unpaid state, and onPostExecute turns the
 * outcome into a result code with extras and a success or error view. The activity never closes
 * itself after a result; it stays on screen until btnOk or btnBack finishes it, so the result that
 * was last set is what the caller receives.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.ThemedActivity;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.bean.WeChatPayDetail;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.JsonUtils;
import zenravex.CaptureActivity;

/**
 * 支付宝/微信付款码收银与撤销：扫码页取得买家付款码，下单后轮询订单直到支付成功、关闭或超时。
 * 结果码：支付宝付款 2、撤销 1，微信付款 7、撤销 6，取消 5。
 */
public abstract class MobilePayActivity extends ThemedActivity {
	/**
	 * Request code that tells the scan result apart in onActivityResult.
	 */
	private static final int REQUEST_SCAN = 1;

	private final PayMethod payMethod;
	/**
	 * Computed once from payMethod; it picks the scan type, the API call, the account field and
	 * the result codes.
	 */
	private final boolean alipay;

	private View progressLayout;
	private View resultLayout;
	private TextView noticeText;
	private TextView resultText;
	private ImageView stateImage;

	private Store store;
	private Category category;
	private long amount;
	private String linkOrderId;
	private String orderId; // 平台订单号（撤销）
	private String subject;
	private String operatorId;
	private String remark;
	/**
	 * Kept so that onDestroy can cancel the running task.
	 */
	private PayTask task;

	protected MobilePayActivity(PayMethod payMethod) {
		this.payMethod = payMethod;
		alipay = payMethod == PayMethod.UPAY_ALIPAY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resourceHelper.getLayout("upay_activity_mobile"));
		// 未得到结果就离开时按取消返回
		setResult(5);
		// All views are found by name through resourceHelper and not through R constants.
		progressLayout = findViewById(resourceHelper.getId("llProgress"));
		resultLayout = findViewById(resourceHelper.getId("llResult"));
		noticeText = (TextView) findViewById(resourceHelper.getId("tvNotice"));
		resultText = (TextView) findViewById(resourceHelper.getId("tvResult"));
		stateImage = (ImageView) findViewById(resourceHelper.getId("imgState"));
		startLoadingAnimation((ImageView) findViewById(resourceHelper.getId("imgLoading")));
		View.OnClickListener finisher = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// Both buttons only finish, which hands back whatever result was set last.
		findViewById(resourceHelper.getId("btnOk")).setOnClickListener(finisher);
		findViewById(resourceHelper.getId("btnBack")).setOnClickListener(finisher);

		Intent intent = getIntent();
		// A missing or unknown "category" extra makes valueOf throw, so callers must send
		// checkout, revoke or query.
		category = Category.valueOf(intent.getStringExtra("category"));
		store = (Store) intent.getSerializableExtra("arg_store");
		// The amount is in cents and defaults to 0; shown through centToString, 1250 appears as
		// "12.50".
		amount = intent.getLongExtra("amount", 0);
		linkOrderId = intent.getStringExtra("linkOrderId");
		orderId = intent.getStringExtra("orderId");
		subject = intent.getStringExtra("subject");
		operatorId = intent.getStringExtra("operId");
		remark = intent.getStringExtra("remark");
		((TextView) findViewById(resourceHelper.getId("tvAmount"))).setText(CommonUtils.centToString(amount));

		// The store is checked first because PayTask reads all three credentials from it.
		if (null == store) {
			finishWithError("商户信息获取失败...");
		} else if (category == Category.revoke) {
			// A revoke needs the platform order number in "orderId"; if it is empty no request is
			// made.
			if (TextUtils.isEmpty(orderId)) {
				finishWithError("订单号为空");
			} else {
				showProgress("正在撤销...");
				// A revoke starts with a null dynamic id, which the revoke branch of
				// doInBackground never reads.
				startTask(null);
			}
		} else {
			// Every category other than revoke goes to the scan page first.
			showProgress("请扫描付款码");
			Intent scan = new Intent(this, CaptureActivity.class);
			scan.putExtra(CaptureActivity.ARG_PAY_TYPE, alipay ? CaptureActivity.ARG_PAY_TYPE_ALIPAY
					: CaptureActivity.ARG_PAY_TYPE_WECHAT);
			startActivityForResult(scan, REQUEST_SCAN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 扫码页总是返回 RESULT_CANCELED，成功与否看 ARG_RESULT_CODE
		if (requestCode != REQUEST_SCAN) {
			return;
		}
		// A null intent or a code other than SCAN_SUCCESS finishes with the cancel code 5 set in
		// onCreate; otherwise the scanned text becomes the dynamic id.
		if (null != data && data.getIntExtra(CaptureActivity.ARG_RESULT_CODE, 0) == CaptureActivity.SCAN_SUCCESS) {
			showProgress("正在支付...");
			startTask(data.getStringExtra(CaptureActivity.ARG_SCAN_RESULT));
		} else {
			finish();
		}
	}

	private void startTask(String dynamicId) {
		// A new task is made for each start because an AsyncTask can run only once; execute passes
		// dynamicId as params[0].
		task = new PayTask();
		task.execute(dynamicId);
	}

	private void showProgress(String text) {
		// Progress and result layouts are kept exclusive: one is always gone while the other is
		// shown.
		resultLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		noticeText.setText(text);
	}

	private void showResult(String text, boolean success) {
		progressLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(text);
		stateImage.setImageResource(resourceHelper.getDrawable(success ? "brisatix_upay_img_state_success"
				: "brisatix_icon_error"));
	}

	/**
	 * Revoke gives 1 for Alipay and 6 for WeChat; every other category gives 2 for Alipay and 7
	 * for WeChat.
	 */
	private int resultCode() {
		if (category == Category.revoke) {
			return alipay ? 1 : 6;
		}
		return alipay ? 2 : 7;
	}

	/**
	 * Replaces the cancel code 5 with the category's code and state 0, then shows the error and
	 * waits for the user to leave.
	 */
	private void finishWithError(String errorMsg) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("state", 0);
		setResult(resultCode(), resultIntent);
		showResult(errorMsg, false);
	}

	/**
	 * Copies the order into the result extras; the account is the Alipay buyer_logon_id or the
	 * WeChat openid, each read from order_pay_detail.
	 */
	private void setResultData(OrderResult order, int state) {
		String detail = order.getOrder_pay_detail();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("orderId", order.getOrder_sn());
		// Unboxing is fine here because OrderResult.parse always sets total_fee.
		resultIntent.putExtra("amount", order.getTotal_fee().longValue());
		resultIntent.putExtra("account", alipay ? JsonUtils.parse(detail).getBuyer_logon_id()
				: WeChatPayDetail.parseStr(detail).getOpenid());
		resultIntent.putExtra("time", order.getCtime());
		resultIntent.putExtra("state", state);
		resultIntent.putExtra("payMethod", payMethod.name());
		setResult(resultCode(), resultIntent);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker, so a pending sleep throws and doInBackground returns
		// null; a cancelled AsyncTask calls onCancelled, not onPostExecute, so no view is touched
		// after destroy.
		if (null != task) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/** 付款（或撤销）后每秒查询一次订单，直到已支付(1)、关闭(404)或 120 秒超时 */
	class PayTask extends AsyncTask<String, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(String... params) {
			String storeId = store.getBrisatix_store_id();
			String appId = store.getBrisatix_appid();
			String appKey = store.getBrisatix_appkey();
			// Empty operator, subject and remark are replaced with "-", "默认商品" and "-" before they
			// are sent.
			String operator = TextUtils.isEmpty(operatorId) ? "-" : operatorId;
			if (category == Category.revoke) {
				// A revoke returns the platform reply straight away with no polling.
				return PayApi.revoke(storeId, appId, appKey, orderId, operator);
			}
			String title = TextUtils.isEmpty(subject) ? "默认商品" : subject;
			String note = TextUtils.isEmpty(remark) ? "-" : remark;
			HttpResult result = alipay
					? PayApi.alipay(storeId, appId, appKey, amount, params[0], title, linkOrderId, operator, note)
					: PayApi.weChatPay(storeId, appId, appKey, amount, params[0], title, linkOrderId, operator, note);
			// A null reply or unparsable data skips polling, and onPostExecute then reports the
			// failure.
			OrderResult order = null == result ? null : OrderResult.parse(result.getData());
			// A first status other than UPAID is already final, so that reply is returned as it
			// is.
			if (null == order || order.getStatus() != UpayResult.UNPAID) {
				return result;
			}
			long start = System.currentTimeMillis();
			// Each round sleeps 1000 ms and then queries by the platform order_sn, so at most
			// about 120 queries run before the 120000 ms limit.
			while (System.currentTimeMillis() - start < 120000L) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					return null;
				}
				HttpResult query = PayApi.queryOrder(storeId, appId, appKey, order.getOrder_sn());
				OrderResult queried = null == query ? null : OrderResult.parse(query.getData());
				// Failed or unparsable queries do not stop the loop; only a parsed status other
				// than UNPAID ends it early.
				if (null != queried && queried.getStatus() != UpayResult.UNPAID) {
					return query;
				}
			}
			// The timeout is shown as a reply with code -1, which onPostExecute shows as an error
			// with this message.
			return new HttpResult(-1, "等待超时", null);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			// null means no reply at all, either from the network layer or from an interrupted
			// sleep.
			if (null == result) {
				finishWithError("网络连接失败");
				return;
			}
			OrderResult order = OrderResult.parse(result.getData());
			// Success needs code 10000 and parsable order data; otherwise the platform msg is
			// shown, or "交易失败" when msg is empty.
			if (result.getCode() != 10000 || null == order) {
				finishWithError(TextUtils.isEmpty(result.getMsg()) ? "交易失败" : result.getMsg());
			} else if (category == Category.revoke) {
				setResultData(order, UpayResult.REVOKED);
				showResult("撤销成功", true);
			} else if (order.getStatus() == UpayResult.PAID) {
				setResultData(order, UpayResult.PAID);
				showResult("支付成功", true);
			} else {
				finishWithError("订单已关闭");
			}
		}
	}
}
