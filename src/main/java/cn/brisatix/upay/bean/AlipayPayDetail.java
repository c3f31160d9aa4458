/*
 * Holds the buyer_logon_id field of an Alipay pay detail, with plain accessors and no parsing.
 */
package cn.brisatix.upay.bean;

public class AlipayPayDetail {
	private String buyer_logon_id;

	public String getBuyer_logon_id() {
		return buyer_logon_id;
	}

	public void setBuyer_logon_id(String buyer_logon_id) {
		this.buyer_logon_id = buyer_logon_id;
	}
}
