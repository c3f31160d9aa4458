/*
 * WeChat variant of MobilePayActivity: fixing UPAY_WEIXIN makes the base class scan a WeChat code,
 * call PayApi.weChatPay and use result codes 7 and 6.
 */
package cn.brisatix.upay.mobile;

import cn.brisatix.upay.PayMethod;

public class WechatActivity extends MobilePayActivity {
	public WechatActivity() {
		super(PayMethod.UPAY_WEIXIN);
	}
}
