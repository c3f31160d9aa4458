/*
 * Alipay variant of MobilePayActivity: fixing UPAY_ALIPAY makes the base class scan an Alipay
 * code, call PayApi.alipay and use result codes 2 and 1.
 */
package cn.brisatix.upay.mobile;

import cn.brisatix.upay.PayMethod;

public class AlipayActivity extends MobilePayActivity {
	public AlipayActivity() {
		super(PayMethod.UPAY_ALIPAY);
	}
}
