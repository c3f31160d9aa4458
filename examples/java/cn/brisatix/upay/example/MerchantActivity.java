/*
 * Stands for the merchant app: it reads storeId, appId and appKey from its start intent, passes
 * them to UpayTask.initUpay in onCreate and again into every OrderInfo it builds. checkout fills
 * an order and hands it to UpayTask with this activity as the callback, and onExecuteResult prints
 * the UpayResult that comes back.
 */
package cn.brisatix.upay.example;

import android.app.Activity;
import android.os.Bundle;

import cn.brisatix.upay.OrderInfo;
import cn.brisatix.upay.UpayCallBack;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.UpayTask;

/**
 * The merchant app's part: it verifies its credentials with initUpay when it starts, asks UpayTask to
 * take an order, and prints the UpayResult its callback receives.
 */
public class MerchantActivity extends Activity implements UpayCallBack {
	/**
	 * Keys of the start-intent extras; ExampleRun fills all three before building this activity.
	 */
	public static final String STORE_ID = "storeId", APP_ID = "appId", APP_KEY = "appKey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpayTask.getInstance(this).initUpay(getIntent().getStringExtra(STORE_ID), getIntent().getStringExtra(APP_ID),
				getIntent().getStringExtra(APP_KEY));
	}

	/** amount in cents; payMethod null opens the cashier screen; a buyer's code pays without screens. */
	public void checkout(String orderId, long amount, String payMethod, String buyerCode) throws Exception {
		OrderInfo order = new OrderInfo();
		order.setMerchantId(getIntent().getStringExtra(STORE_ID));
		order.setAppId(getIntent().getStringExtra(APP_ID));
		order.setAppKey(getIntent().getStringExtra(APP_KEY));
		order.setOrderId(orderId);
		// Operator and subject are fixed for every order this example sends.
		order.setOperator("01");
		order.setSubject("示例商品");
		order.setAmount(amount);
		order.setCurType("156");
		if (payMethod != null) {
			// valueOf accepts only UPAY_FENVETIX, UPAY_ALIPAY or UPAY_WEIXIN and throws
			// IllegalArgumentException for any other name.
			order.setPayMethod(cn.brisatix.upay.PayMethod.valueOf(payMethod));
		}
		// A buyer's code is stored as the dynamic id and switches the order to PayModel.NO_UI.
		if (buyerCode != null) {
			order.setDynamic_id(buyerCode);
			order.setModel(OrderInfo.PayModel.NO_UI);
		}
		UpayTask.getInstance(this).checkout(order, this);
	}

	@Override
	public void onExecuteResult(UpayResult result) {
		// Prints every result field on one line, including the reason.
		System.out.println("callback: state=" + result.getState() + " orderId=" + result.getOrderId() + " amount="
				+ result.getAmount() + " account=" + result.getAccount() + " time=" + result.getTime() + " payMethod="
				+ result.getPayMethod() + " reason=" + result.getReason());
	}
}
