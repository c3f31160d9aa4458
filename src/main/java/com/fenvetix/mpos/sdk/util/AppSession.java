package com.fenvetix.mpos.sdk.util;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

/** The SDK's process-wide session state. */
public class AppSession {

	public static int appType;
	public static String imei;
	public static String version;
	public static String source;
	public static String hardVersion;
	public static String errorCode;
	public static String errorMsg;
	public static int transTermCurrent;
	public static String appscreenflag = "0";
	public static String Aid;
	public static String Tvr;
	public static String Arqc;
	public static String Atc;
	public static String Tsi;

	public static User user = new User();
	public static Param param = new Param();

	public static class User {
		public String userid;
		public String sessid;
		public String merchantid;
		public String merchantname;

		public void reset() {
			userid = null;
			sessid = null;
			merchantid = null;
			merchantname = null;
		}
	}

	public static class Param {
		public TransactionRecord trade = new TransactionRecord();
		public String stdtrnsamt;
		public String orderid;
		public String managerpwd;
		public String factory_code;
		public String model_name;
		public String software_version;
		public String termksn;
		public String trade_eigenvalue;
		public String ad_message;
		public String arpc;
		public String stdposentc;
		public String outletsname;
		public String outletsphone;
		public String outletsaddress;
		public String curBtName;
		public String req_icdata;
		public String track;
		public String pin;
		public String latitude;
		public String longitude;
		public String accamt;
		public String stdcardseq;
		public String stdstldate;
		public String carddateout;
		public String paramversion;
		public String querytype;
		public String fromdate;
		public String todate;
		public String page;
		public String pagecount;
		public String oprcode;
	}
}
