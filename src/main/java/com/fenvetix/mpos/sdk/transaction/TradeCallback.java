package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.DiscoveredDevice;

import java.util.Map;

/** TradeManager's events; the app extends it and overrides what it needs. */
public abstract class TradeCallback {

	public void stateChange(int state) {
	}

	public void onError(String code, String msg) {
	}

	public void onActiveResult(Map<String, String> result) {
	}

	public void onDeviceDiscovered(DiscoveredDevice device) {
	}

	public abstract void onBalanceInquirySuccess(String pan, String balance,
			String time, String expir);

	public abstract void onConsumeSuccess(TransactionRecord trade);
}
