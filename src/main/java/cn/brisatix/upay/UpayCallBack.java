/*
 * Single callback through which the merchant side receives a UpayResult; MerchantActivity
 * implements it and prints the fields.
 */
package cn.brisatix.upay;

/**
 * 结果回调，由商户实现
 */
public interface UpayCallBack {
	void onExecuteResult(UpayResult result);
}
