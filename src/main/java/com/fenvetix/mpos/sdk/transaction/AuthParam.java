package com.fenvetix.mpos.sdk.transaction;

/** Login credentials for auth(); the default toString keeps them out of logs. */
public class AuthParam {
	private String appId;
	private String appKey;
	private String lklMposUserName;
	private String merchantNum;
	private String lklMposPwd;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getLklMposUserName() {
		return lklMposUserName;
	}

	public void setLklMposUserName(String lklMposUserName) {
		this.lklMposUserName = lklMposUserName;
	}

	public void setMerchantNum(String merchantNum) {
		this.merchantNum = merchantNum;
	}

	public String getLklMposPwd() {
		return lklMposPwd;
	}

	public void setLklMposPwd(String lklMposPwd) {
		this.lklMposPwd = lklMposPwd;
	}
}
