/*
 * Single SDK entry point per process. checkout, revoke, queryOrder and getPayQrcode either start
 * MainActivity with intent extras or do the work on a thread. Results reach the last stored
 * UpayCallBack through a shared static Handler. Results from the screen arrive as a broadcast that
 * the receiver turns into an UpayResult. initUpay verifies the store credentials once and keeps
 * them for the no-UI checkout, which otherwise fetches them itself.
 */
package cn.brisatix.upay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.ReflectUtils;
import cn.brisatix.upay.util.TradeParser;

public class UpayTask {

	public static final String SDK_VERSION = "2.0.0";
	private Activity activity;
	/**
	 * Static so the static receiver can reach it. It is replaced whenever the singleton is built
	 * and is bound to the looper of the thread that constructs the task.
	 */
	private static Handler handler;
	protected Store store;
	/**
	 * Only one callback is held, and each dispatch, query or QR request replaces it, so a late
	 * result from an earlier call goes to the newer callback.
	 */
	private UpayCallBack callBack;
	protected boolean initialized = false;
	private static UpayTask instance;

	/**
	 * Forwards each broadcast through the handler instead of calling the callback directly, so the
	 * callback is read at delivery time. It needs the static handler, so the task must be
	 * constructed first.
	 */
	public static class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = handler.obtainMessage();
			message.obj = parseResultIntent(intent);
			handler.sendMessage(message);
		}

	}

	/**
	 * Later calls swap in the new activity only when the held one is finishing or destroyed;
	 * otherwise the argument is ignored.
	 */
	public static UpayTask getInstance(Activity activity) {
		if (instance == null) {
			instance = new UpayTask(activity);
		} else if (instance.activity.isFinishing() || instance.activity.isDestroyed()) {
			instance.activity = activity;
		}
		return instance;
	}

	private UpayTask(Activity activity) {
		this.activity = activity;
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				UpayResult upayResult = (UpayResult) msg.obj;
				if (callBack != null) {
					callBack.onExecuteResult(upayResult);
				}
				return true;
			}
		});
		// nothing else registers the result receiver
		IntentFilter filter = new IntentFilter("com.brisatix.shouqianba");
		// On API 33 and above, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this
		// app. Registering on the application context keeps the receiver alive beyond the
		// activity.
		if (Build.VERSION.SDK_INT >= 33) {
			activity.getApplicationContext().registerReceiver(new MyBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.getApplicationContext().registerReceiver(new MyBroadcastReceiver(), filter);
		}
	}

	/**
	 * Missing string extras become "", while a missing amount or state becomes -1, so "not sent"
	 * can be told apart from zero. payMethod must be an exact PayMethod constant name, since
	 * valueOf throws on anything else.
	 */
	private static UpayResult parseResultIntent(Intent intent) {
		UpayResult result = new UpayResult();
		String orderId = intent.hasExtra("orderId") ? intent.getStringExtra("orderId") : "";
		long amount = intent.getLongExtra("amount", -1);
		String account = intent.hasExtra("account") ? intent.getStringExtra("account") : "";
		String time = intent.hasExtra("time") ? intent.getStringExtra("time") : "";
		int state = intent.getIntExtra("state", -1);
		String batchNo = intent.hasExtra("batchNo") ? intent.getStringExtra("batchNo") : "";
		String voucherNo = intent.hasExtra("voucherNo") ? intent.getStringExtra("voucherNo") : "";
		String payMethodStr = intent.hasExtra("payMethod") ? intent.getStringExtra("payMethod") : "";
		PayMethod payMethod = TextUtils.isEmpty(payMethodStr) ? null : PayMethod.valueOf(payMethodStr);
		String qrcode = intent.hasExtra("printQrcode") ? intent.getStringExtra("printQrcode") : "";
		String qrcodeSmall = intent.hasExtra("printQrcodeSmall") ? intent.getStringExtra("printQrcodeSmall") : "";
		String qrcodeLarge = intent.hasExtra("printQrcodeLarge") ? intent.getStringExtra("printQrcodeLarge") : "";
		result.setOrderId(orderId);
		result.setAmount(amount);
		result.setAccount(account);
		result.setTime(time);
		result.setState(state);
		result.setBatchNo(batchNo);
		result.setVoucherNo(voucherNo);
		result.setPayMethod(payMethod);
		result.setQrCodeUrl(qrcode);
		result.setLargeQrCodeUrl(qrcodeLarge);
		result.setSmallQrCodeUrl(qrcodeSmall);
		return result;
	}

	/**
	 * 收银
	 * 
	 * @param orderInfo
	 *            订单
	 * @param callBack
	 *            结果回调
	 */
	public void checkout(OrderInfo orderInfo, UpayCallBack callBack) {
		// NO_UI runs the headless flow with the store initUpay loaded, and a null store makes that
		// flow verify by itself. UI opens the cashier screen; any other model does nothing. The
		// NO_UI path hands the callback straight to UpayNoUIDispose and does not store it here.
		orderInfo.setOperationType(OrderInfo.OperationType.CHECKOUT);
		if(orderInfo.getModel() == OrderInfo.PayModel.NO_UI){ // 不需要UI
			new UpayNoUIDispose(orderInfo, callBack, activity, store).start();
		}else if(orderInfo.getModel() == OrderInfo.PayModel.UI){ // 需要内置UI
			dispatch(orderInfo,callBack);
		}
		
	}

	/**
	 * 撤销
	 * 
	 * @param orderInfo
	 *            订单
	 * @param callBack
	 *            结果回调
	 */
	public void revoke(OrderInfo orderInfo, UpayCallBack callBack) {
		orderInfo.setOperationType(OrderInfo.OperationType.REVOKE);
		dispatch(orderInfo, callBack);
	}

	private void dispatch(OrderInfo orderInfo, UpayCallBack callBack) {
		// Stored before the screen opens so the broadcast result reaches this callback.
		this.callBack = callBack;
		switch (orderInfo.getOperationType()) {
		case CHECKOUT:
			startCheckout(orderInfo);
			break;
		case REVOKE:
			startRevoke(orderInfo);
			break;
		default:
			break;
		}
	}

	private void startCheckout(final OrderInfo orderInfo) {
		launchActivity(orderInfo, buildIntent(orderInfo));

	}

	private void launchActivity(final OrderInfo orderInfo, Intent intent) {
		// The pay method is sent by its enum name and left out when null.
		if (null != orderInfo.getPayMethod()) {
			intent.putExtra("payMethod", orderInfo.getPayMethod().name());
		}
		activity.startActivity(intent);
	}
	
	/**
	 * 获取支付二维码
	 * @param orderInfo
	 * @param printQrcode false 不打印， true 打印
	 */
	private void launchQrcode(final OrderInfo orderInfo, boolean printQrcode) {
		// Adds the print flag, plus notifyUrl sent as "" when it is empty.
		Intent intent = buildIntent(orderInfo);
		intent.putExtra("printQrcode", printQrcode);
		String notifyUrl = orderInfo.getNotifyUrl(); 
		intent.putExtra("notifyUrl", TextUtils.isEmpty(notifyUrl)?"":notifyUrl);
		launchActivity(orderInfo,intent);
	}
	
	
	/**
	 * Carries the order fields shared by checkout and QR requests under category "checkout"; the
	 * app key travels as "sign".
	 */
	private Intent buildIntent(OrderInfo orderInfo){
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setAction("cn.brisatix.upay.CASHIER");
		intent.putExtra("category", "checkout");
		intent.putExtra("storeId", orderInfo.getMerchantId());
		intent.putExtra("appId", orderInfo.getAppId());
		intent.putExtra("sign", orderInfo.getAppKey());
		intent.putExtra("linkOrderId", orderInfo.getOrderId());
		intent.putExtra("operId", orderInfo.getOperator());
		intent.putExtra("remark", orderInfo.getRemark());
		intent.putExtra("subject", orderInfo.getSubject());
		intent.putExtra("amount", orderInfo.getAmount());
		intent.putExtra("curType", orderInfo.getCurType());
		return intent;
	}
	
	

	/**
	 * Unlike checkout, revoke sends the pay method as a lowercase word, and any method other than
	 * fenvetix or alipay goes as "wechat". Only fenvetix adds the batch and voucher numbers and a
	 * fixed curType.
	 */
	private void startRevoke(OrderInfo orderInfo) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setAction("cn.brisatix.upay.CASHIER");
		intent.putExtra("category", "revoke");
		intent.putExtra("linkOrderId", orderInfo.getOrderId());
		intent.putExtra("orderId", orderInfo.getTransactionId());
		if (orderInfo.getPayMethod() == PayMethod.UPAY_FENVETIX) {
			intent.putExtra("payMethod", "fenvetix");
			intent.putExtra("curType", "156");
			intent.putExtra("batchNo", orderInfo.getBatchNo());
			intent.putExtra("voucherNo", orderInfo.getVoucherNo());
		} else if (orderInfo.getPayMethod() == PayMethod.UPAY_ALIPAY) {
			intent.putExtra("payMethod", "alipay");
		} else {
			intent.putExtra("payMethod", "wechat");
		}
		intent.putExtra("time", orderInfo.getTime());
		intent.putExtra("storeId", orderInfo.getMerchantId());
		intent.putExtra("appId", orderInfo.getAppId());
		intent.putExtra("sign", orderInfo.getAppKey());
		intent.putExtra("operId", orderInfo.getOperator());
		intent.putExtra("subject", orderInfo.getSubject());
		intent.putExtra("amount", orderInfo.getAmount());
		activity.startActivity(intent);
	}

	/**
	 * Looks up the order by transaction id and order id on a worker thread and posts the result to
	 * the handler. A null or failed reply is reported as UNPAID with the caller's order id, not as
	 * an error. Pay ways other than fenvetix and alipay, compared ignoring case, become
	 * UPAY_WEIXIN.
	 */
	public void queryOrder(final OrderInfo orderInfo, UpayCallBack callBack) {
		this.callBack = callBack;
		new Thread() {
			@Override
			public void run() {
				super.run();
				HttpResult result = PayApi.queryOrderById(orderInfo.getMerchantId(), orderInfo.getAppId(), orderInfo.getAppKey(), orderInfo.getTransactionId(), orderInfo.getOrderId());
				UpayResult upayResult = new UpayResult();
				if (result != null && result.getCode() == 10000) {
					OrderResult orderResult = OrderResult.parse(result.getData());
					String details = orderResult.getOrder_pay_detail();
					upayResult.setTime(orderResult.getCtime());
					upayResult.setState(orderResult.getStatus());
					upayResult.setOrderId(orderResult.getOrder_sn());
					upayResult.setAmount(orderResult.getTotal_fee().longValue());
					String payMethod = orderResult.getPay_way();
					if ("fenvetix".equalsIgnoreCase(payMethod)) {
						upayResult.setPayMethod(PayMethod.UPAY_FENVETIX);
						if (!TextUtils.isEmpty(details)) {
							// Voucher, account and batch are filled only when the pay detail is
							// present and parses into a trade record.
							com.fenvetix.mpos.sdk.transaction.TransactionRecord trade = TradeParser.parseTrade(details);
							if (trade != null) {
								upayResult.setVoucherNo(trade.billno);
								upayResult.setAccount(trade.stdpriacc);
								upayResult.setBatchNo(trade.batchno);
							}
						}
					} else if ("alipay".equalsIgnoreCase(payMethod)) {
						upayResult.setPayMethod(PayMethod.UPAY_ALIPAY);
					} else {
						upayResult.setPayMethod(PayMethod.UPAY_WEIXIN);
					}
				} else {
					upayResult.setState(UpayResult.UNPAID);
					upayResult.setOrderId(orderInfo.getOrderId());
				}
				// The handler callback ignores the message code and reads only obj.
				Message message = handler.obtainMessage(7, upayResult);
				handler.sendMessage(message);

			}
		}.start();
	}
	
	/**
	 * 获取支付二维码
	 * @param orderInfo
	 * @param callBack
	 */
	public void getPayQrcode(OrderInfo orderInfo,UpayCallBack callBack){
		this.callBack = callBack;
		launchQrcode(orderInfo, true);
	}

	/**
	 * The check is skipped after one has succeeded, but each call made while a check is still
	 * running starts another thread. Toasts go through runOnUiThread because this code runs off
	 * the main thread. The store is assigned before initialized becomes true.
	 */
	public void initUpay(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key) {
		if (!initialized) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpResult result = PayApi.checkPermissions(brisatix_store_id, brisatix_app_id, brisatix_app_key);
					if (null == result) {
						initialized = false;
						activity.runOnUiThread(new Thread(){
							public void run() {
								Toast.makeText(activity, "SDK验证失败，请检查参数是否正确！", Toast.LENGTH_SHORT).show();
							};
						});
						return;
					}
					if (result.getCode() == 10000) {
						store = Store.parseStore(result.getData());
						checkStoreFields(store);
						activity.runOnUiThread(new Thread(){
							public void run() {
								Toast.makeText(activity, "SDK验证成功！", Toast.LENGTH_SHORT).show();
							};
						});
						initialized = true;
					} else {
						activity.runOnUiThread(new Thread(){
							public void run() {
								Toast.makeText(activity, "SDK验证失败，请检查参数是否正确！", Toast.LENGTH_SHORT).show();
							};
						});
						initialized = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Unlike the headless flow, null fields here are only logged. Only is_landscape gets a
	 * default, false.
	 */
	private void checkStoreFields(Store store) {
		String[] fieldNames = ReflectUtils.getFiledName(store);
		for (int i = 0; i < fieldNames.length; i++) {
			String field = fieldNames[i];
			Object object = ReflectUtils.getFieldValueByName(field, store);
			if (field.equals("is_landscape") && null == object) {
				store.setIs_landscape(false);
				continue;
			}
			if (null == object) {
				Log.e("UpayTask", "属性" + field + "为空");
			}
		}
	}
}
