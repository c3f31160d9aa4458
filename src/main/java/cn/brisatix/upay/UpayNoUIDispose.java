/*
 * Runs a checkout with no screen. It validates the order, gets store credentials (either passed in
 * or fetched by a permission check on a worker thread), sends an Alipay or WeChat barcode payment,
 * then polls the order until it is paid, closed or two minutes have passed. Every outcome,
 * including validation errors, reaches the caller through UpayCallBack, mostly from background
 * threads. The payment thread writes orderSn and startTime, and the polling thread reads them.
 */
package cn.brisatix.upay;

import android.app.Activity;
import android.text.TextUtils;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.bean.WeChatPayDetail;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.AppLogger;
import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.JsonUtils;
import cn.brisatix.upay.util.ReflectUtils;

/**
 * 无UI模式下的收银处理
 */
class UpayNoUIDispose {
	private Activity activity;
	private UpayCallBack callBack;
	private OrderInfo orderInfo;
	private long startTime;
	private String orderSn;
	private Store store;

	/**
	 * Numeric states written into UpayResult for outcomes this class builds itself. SUSS and WAIT
	 * equal the PAID and UNPAID values, CLOSE matches the 404 order status, and the negative
	 * values mark local failures.
	 */
	enum ResultCode {
		SUSS(1), CLOSE(404), WAIT(0), PARAME_ERROR(-100), STORE_FAIL(-200), NET_ERROR(-300), FAIL(-400);

		private int value = 0;

		ResultCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	protected UpayNoUIDispose(final OrderInfo orderInfo, UpayCallBack callBack, Activity activity, Store store) {
		this.orderInfo = orderInfo;
		this.callBack = callBack;
		this.activity = activity;
		this.store = store;
	}

	/**
	 * A validation failure has already been reported, so nothing more runs. A null store means the
	 * credentials are not known yet, so the verification thread fetches them before paying.
	 * verifyThread is a single Thread object, so one instance can run it only once.
	 */
	protected void start() {
		if (validateParams()) {
			if (null == store) {
				verifyThread.start();
			} else {
				new PayRequestThread().start();
			}
		}
	}
	
	// 校验商户权限，成功后发起支付
	private Thread verifyThread = new Thread(new Runnable() {
		@Override
		public void run() {
			HttpResult result = PayApi.checkPermissions(orderInfo.getMerchantId(), orderInfo.getAppId(), orderInfo.getAppKey());
			if (null == result) {
				callBack.onExecuteResult(createResult("验证失败", ResultCode.STORE_FAIL));
				return;
			}
			// Only code 10000 counts as success. Any other code reports the server message, or a
			// fixed text when that message is empty, as STORE_FAIL.
			if (result.getCode() == 10000) {
				store = Store.parseStore(result.getData());
				checkStoreFields(store);
				// The order id is checked only on this path. When a store was supplied, an empty
				// order id goes to the payment request unchecked.
				if (TextUtils.isEmpty(orderInfo.getOrderId())) {
					callBack.onExecuteResult(createResult("缺少ARG_LINK_ORDER_ID", ResultCode.PARAME_ERROR));
					return;
				}
				new PayRequestThread().start();
			} else {
				String msg = result.getMsg();
				callBack.onExecuteResult(createResult(TextUtils.isEmpty(msg) ? "验证失败" : msg, ResultCode.STORE_FAIL));
			}
		}
	});

	/**
	 * Checks run in order and stop at the first failure, so the callback gets exactly one
	 * PARAME_ERROR or NET_ERROR. An amount of zero is rejected, but a negative amount passes.
	 */
	private boolean validateParams() {
		if (TextUtils.isEmpty(orderInfo.getMerchantId())) {
			callBack.onExecuteResult(createResult("storeId不能为空", ResultCode.PARAME_ERROR));
			return false;
		}
		if (TextUtils.isEmpty(orderInfo.getAppId())) {
			callBack.onExecuteResult(createResult("appId不能为空", ResultCode.PARAME_ERROR));
			return false;
		}
		if (TextUtils.isEmpty(orderInfo.getDynamic_id())) {
			callBack.onExecuteResult(createResult("二维码不能为空", ResultCode.PARAME_ERROR));
			return false;
		}
		if (TextUtils.isEmpty(orderInfo.getAppKey())) {
			callBack.onExecuteResult(createResult("sign不能为空", ResultCode.PARAME_ERROR));
			return false;
		}
		if (orderInfo.getAmount() == 0) {
			callBack.onExecuteResult(createResult("缺少Amount", ResultCode.PARAME_ERROR));
			return false;
		}
		if (!CommonUtils.isNetworkConnected(activity)) {
			callBack.onExecuteResult(createResult("网络未连接", ResultCode.NET_ERROR));
			return false;
		}
		return true;
	}

	private UpayResult createResult(String reason, ResultCode resultCode) {
		UpayResult result = new UpayResult();
		result.setState(resultCode.getValue());
		result.setReason(reason);
		return result;
	}

	/**
	 * The buyer account is read from the pay detail, which is parsed differently for "ALIPAY" and
	 * "WEIXIN". For any other pay way the account stays "" and payMethod stays null. total_fee is
	 * truncated to a long.
	 */
	private UpayResult parseOrderResult(HttpResult httpResult) {
		OrderResult orderResult = OrderResult.parse(httpResult.getData());
		UpayResult upayResult = new UpayResult();
		if ("ALIPAY".equals(orderResult.getPay_way())) {
			upayResult.setAccount(JsonUtils.parse(orderResult.getOrder_pay_detail()).getBuyer_logon_id());
			upayResult.setPayMethod(PayMethod.UPAY_ALIPAY);
		}
		if ("WEIXIN".equals(orderResult.getPay_way())) {
			upayResult.setAccount(WeChatPayDetail.parseStr(orderResult.getOrder_pay_detail()).getOpenid());
			upayResult.setPayMethod(PayMethod.UPAY_WEIXIN);
		}
		upayResult.setOrderId(orderResult.getOrder_sn());
		upayResult.setState(orderResult.getStatus());
		upayResult.setAmount(orderResult.getTotal_fee().longValue());
		upayResult.setTime(orderResult.getCtime());
		return upayResult;
	}

	/**
	 * Walks every store field by reflection. A null is_landscape defaults to false. Each other
	 * null field sends its own PARAME_ERROR callback, but the walk goes on and does not stop the
	 * payment.
	 */
	private void checkStoreFields(Store store) {
		String[] fieldNames = ReflectUtils.getFiledName(store);
		for (int i = 0; i < fieldNames.length; i++) {
			String field = fieldNames[i];
			Object object = ReflectUtils.getFieldValueByName(field, store);
			if (field.equals("is_landscape") && null == object) {
				this.store.setIs_landscape(false);
				continue;
			}
			if (null == object) {
				callBack.onExecuteResult(createResult("属性" + field + "为空", ResultCode.PARAME_ERROR));
			}
		}
	}

	/**
	 * Sends the barcode payment for the chosen method using the store's credentials. An empty
	 * subject, operator or remark is sent as "默认商品", "-" or "-". Any other pay method sends
	 * nothing and never calls back.
	 */
	class PayRequestThread extends Thread {
		HttpResult result;

		@Override
		public void run() {
			switch (orderInfo.getPayMethod()) {
			case UPAY_ALIPAY:
				result = PayApi.alipay(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), orderInfo.getAmount(), orderInfo.getDynamic_id(), TextUtils.isEmpty(orderInfo.getSubject()) ? "默认商品" : orderInfo.getSubject(), orderInfo.getOrderId(),
						TextUtils.isEmpty(orderInfo.getOperator()) ? "-" : orderInfo.getOperator(), TextUtils.isEmpty(orderInfo.getRemark()) ? "-" : orderInfo.getRemark());
				handleOrderResult(result);
				break;
			case UPAY_WEIXIN:
				result = PayApi.weChatPay(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), orderInfo.getAmount(), orderInfo.getDynamic_id(), TextUtils.isEmpty(orderInfo.getSubject()) ? "默认商品" : orderInfo.getSubject(), orderInfo.getOrderId(),
						TextUtils.isEmpty(orderInfo.getOperator()) ? "-" : orderInfo.getOperator(), TextUtils.isEmpty(orderInfo.getRemark()) ? "-" : orderInfo.getRemark());
				handleOrderResult(result);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A null reply means a network error. An UNPAID order is reported at once and then polled.
	 * PAID is final, status 404 reports CLOSE, and any other status or an unparsable payload
	 * reports FAIL with the server message.
	 */
	private void handleOrderResult(HttpResult result) {
		if (null == result) {
			callBack.onExecuteResult(createResult("网络错误", ResultCode.NET_ERROR));
			return;
		}
		if (result.getCode() == 10000) {
			OrderResult orderResult = OrderResult.parse(result.getData());
			if (null != orderResult) {
				this.orderSn = orderResult.getOrder_sn();
				switch (orderResult.getStatus()) {
				case UpayResult.UNPAID:
					callBack.onExecuteResult(parseOrderResult(result));
					new OrderPollingThread().start();
					startTime = System.currentTimeMillis();
					break;
				case UpayResult.PAID:
					callBack.onExecuteResult(parseOrderResult(result));
					break;
				case 404:
					callBack.onExecuteResult(createResult("订单已关闭", ResultCode.CLOSE));
					break;
				default:
					callBack.onExecuteResult(createResult(result.getMsg(), ResultCode.FAIL));
					break;
				}
			} else {
				callBack.onExecuteResult(createResult(result.getMsg(), ResultCode.FAIL));
			}
		} else {
			callBack.onExecuteResult(createResult(result.getMsg(), ResultCode.FAIL));
		}
	}

	// 每秒查询一次订单状态，超过120秒视为超时
	class OrderPollingThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			// Each round sleeps one second before querying. A null reply, a code other than 10000
			// or a still-unpaid status just loops again. Exceptions are printed and the loop
			// continues.
			while (running) {
				try {
					sleep(1000L);
					// Example: with startTime at 0 ms, the elapsed time passes 120000 ms after
					// about 121 rounds, so "等待超时" is reported as CLOSE and polling stops.
					if ((System.currentTimeMillis() - startTime) > 120000L) {
						callBack.onExecuteResult(createResult("等待超时", ResultCode.CLOSE));
						running = false;
						break;
					}
					HttpResult result = PayApi.queryOrder(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), orderSn);
					if (null != result && result.getCode() == 10000) {
						OrderResult orderResult = OrderResult.parse(result.getData());
						AppLogger.e("TAG", "-------orderResult.getStatus()------------" + orderResult.getStatus());
						if (orderResult.getStatus() == UpayResult.PAID) {
							callBack.onExecuteResult(parseOrderResult(result));
							running = false;
						} else if (orderResult.getStatus() == 404) {
							callBack.onExecuteResult(createResult("订单已关闭", ResultCode.CLOSE));
							running = false;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
