/*
 * Lists the three payment ways; MerchantActivity maps order strings to them with valueOf and
 * MobilePayActivity reports the chosen one by name().
 */
package cn.brisatix.upay;

/**
 * 支付方式：银行卡（刷卡器）、支付宝、微信
 */
public enum PayMethod {
	UPAY_FENVETIX, UPAY_ALIPAY, UPAY_WEIXIN
}
