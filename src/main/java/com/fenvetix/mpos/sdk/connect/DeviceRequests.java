package com.fenvetix.mpos.sdk.connect;

import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.sdk.util.AppSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端设备请求：激活状态、激活、反激活。请求编号不含"T"，不占用终端流水号。
 */
public class DeviceRequests {
	public static final String DEVICE_STATUS_DID	= "D00001";// 设备：激活状态查询 请求编号
	public static final String ACTIVE_REQUEST_DID	= "D00002";// 设备：激活请求 请求编号
	public static final String ACTIVE_DID			= "D00003";// 设备：激活(下发密钥) 请求编号
	public static final String ACTIVE_CONFIRM_DID	= "D00004";// 设备：激活确认 请求编号
	public static final String DEACTIVE_DID			= "D00005";// 设备：反激活 请求编号

	public static final String DEVICE_STATUS_URL	= "https://mpos.example:9901/mpos/device/deviceStatus.json";// 设备：激活状态查询
	public static final String ACTIVE_REQUEST_URL	= "https://mpos.example:9901/mpos/device/activeRequest.json";// 设备：激活请求
	public static final String ACTIVE_URL			= "https://mpos.example:9901/mpos/device/active.json";// 设备：激活
	public static final String ACTIVE_CONFIRM_URL	= "https://mpos.example:9901/mpos/device/activeConfirm.json";// 设备：激活确认
	public static final String DEACTIVE_URL			= "https://mpos.example:9901/mpos/device/deactive.json";// 设备：反激活

	// 各设备请求共有的字段
	public static List<NameValuePair> deviceParams(String requestCode, String hardVersion) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestcode", requestCode));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("termksn", AppSession.param.termksn));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("hardversion", hardVersion));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		return params;
	}

	/**
	 * 查询终端激活状态
	 */
	public static JSONObject isDeviceActive()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		List<NameValuePair> params = deviceParams(DEVICE_STATUS_DID, AppSession.hardVersion);
		return HttpUtil.postRequest(DEVICE_STATUS_URL, params, DEVICE_STATUS_DID, false);
	}

	/**
	 * 激活请求
	 */
	public static JSONObject activeRequestInteract(String mobile, String merchantName, String branchName)
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		List<NameValuePair> params = deviceParams(ACTIVE_REQUEST_DID, AppSession.hardVersion);
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("merchantname", merchantName));
		params.add(new BasicNameValuePair("branchname", branchName));
		return HttpUtil.postRequest(ACTIVE_REQUEST_URL, params, ACTIVE_REQUEST_DID, false);
	}

	/**
	 * 激活，返回密钥 mpospik/mposmak/mpostdk
	 */
	public static JSONObject activeInteract(String outletsname, String btAddress, String hardVersion)
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		List<NameValuePair> params = deviceParams(ACTIVE_DID, hardVersion);
		params.add(new BasicNameValuePair("outletsname", outletsname));
		params.add(new BasicNameValuePair("btaddress", btAddress));
		return HttpUtil.postRequest(ACTIVE_URL, params, ACTIVE_DID, false);
	}

	/**
	 * 激活确认，checkValue 为 MD5(pik+mak+tdk) 大写
	 */
	public static JSONObject activeConfirmInteract(String checkValue)
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		List<NameValuePair> params = deviceParams(ACTIVE_CONFIRM_DID, AppSession.hardVersion);
		params.add(new BasicNameValuePair("checkvalue", checkValue));
		return HttpUtil.postRequest(ACTIVE_CONFIRM_URL, params, ACTIVE_CONFIRM_DID, false);
	}

	/**
	 * 反激活，服务器应答成功时返回 true
	 */
	public static boolean deviceDeactive(String mobile, String merchantName, String branchName)
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		List<NameValuePair> params = deviceParams(DEACTIVE_DID, AppSession.hardVersion);
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("merchantname", merchantName));
		params.add(new BasicNameValuePair("branchname", branchName));
		HttpUtil.postRequest(DEACTIVE_URL, params, DEACTIVE_DID, false);
		return true;
	}
}
