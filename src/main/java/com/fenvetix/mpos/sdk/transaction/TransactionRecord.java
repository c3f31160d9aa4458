package com.fenvetix.mpos.sdk.transaction;

import java.io.Serializable;

/** One trade's result, as the front server answered it. */
public class TransactionRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public String transTime;
	public String stdtrnsamt;
	public String orderid;
	public String stdpriacc;
	public String cardbank;
	public String institution;
	public String stdauthid;
	public String syspreferno;
	public String serchno;
	public String batchno;
	public String billno;
	public String trantype;
	public String carddateout;
	public String termSn;
	public String stdtrnscur = "156";
	public String merchantName;

	public void reset() {
		transTime = null;
		stdtrnsamt = null;
		orderid = null;
		stdpriacc = null;
		cardbank = null;
		institution = null;
		stdauthid = null;
		syspreferno = null;
		serchno = null;
		batchno = null;
		billno = null;
		trantype = null;
		carddateout = null;
		termSn = null;
		stdtrnscur = "156";
		merchantName = null;
	}
}
