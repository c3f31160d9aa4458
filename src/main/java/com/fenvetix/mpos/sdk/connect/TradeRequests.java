/*
 * Builds and sends the terminal's card-trade requests (balance inquiry, consume, pre-authorization
 * and its completion and cancellations, consume revocation, reversal, trade query, signature
 * upload and confirmation, manager password check, key and parameter download, and offline-consume
 * notification). Every method reads its values from the shared static AppSession state (user,
 * param and param.trade), packs them into form fields and hands them to HttpUtil together with the
 * matching URL and request code. Because nothing is passed in except the signature file and
 * password, the caller must fill the relevant AppSession fields before each call, and the values
 * are read at the moment of the call. Methods returning JSONObject hand back HttpUtil's result
 * unchanged, while the boolean ones reduce it to a non-null test; every checked exception
 * propagates to the caller.
 */
package com.fenvetix.mpos.sdk.connect;

import android.text.TextUtils;

import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants and static methods, so there is no per-instance state; concurrent calls
 * share the same AppSession fields, including the transTermCurrent counter that signInteract
 * increments.
 */
public class TradeRequests {
	/**
	 * Each request code is sent as the requestcode field and also passed as the third argument to
	 * HttpUtil.postRequest, and it is paired with the URL constant of the same prefix below, so a
	 * code and its URL must be changed together.
	 */
	public static final String BALANCE_INQUIRY_TID	= "T00001";// 交易：余额查询 请求编号
	public static final String CONSUME_TID			= "T00002";// 交易：消费 请求编号
	public static final String SIGN_TID				= "T00003";// 交易：电子签名 请求编号
	public static final String REVERSE_TID			= "T00004";// 交易：交易冲正 请求编号
	public static final String CONSUME_REVOCATION_TID = "T00005";// 交易：消费撤销 请求编号
	public static final String TRADE_INQUIRY_TID	= "T00006";// 交易：交易查询 请求编号
	public static final String SIGN_CONFIRM_TID		= "T00007";// 交易：电子签名确认 请求编号
	public static final String PWD_CONFIRM_TID		= "T00008";// 交易：输入密码确认 请求编号
	public static final String PRE_AUTH_TID			= "T00009";// 交易：预授权请求 请求编号
	public static final String PRE_AUTH_CANCEL_TID	= "T00010";// 交易：预授权撤销 请求编号
	public static final String PRE_AUTH_DONE_TID	= "T00011";// 交易：预授权完成 请求编号
	public static final String PRE_AUTH_DONE_CANCEL_TID	= "T00012";// 交易：预授权完成撤销 请求编号
	public static final String KEY_UPDATE_TID		= "T00013";// 交易：公钥下载 请求编号
	public static final String AID_UPDATE_TID		= "T00014";// 交易：参数下载 请求编号
	public static final String ICCARD_NOTIFY_TID	= "T00015";// 交易：脱机消费通知服务 请求编号
	
	/**
	 * Endpoint for each request code above; every method posts to exactly one of these, and
	 * signInteract uses SIGN_URL through HttpUtil.upload instead of postRequest.
	 */
	public static final String BALANCE_INQUIRY_URL	= "https://mpos.example:9901/mpos/trade/balanceQuery.json";// 交易：余额查询
	public static final String CONSUME_URL			= "https://mpos.example:9901/mpos/trade/consume.json";// 交易：消费
	public static final String SIGN_URL				= "https://mpos.example:9901/lklmposfrontsys/trade/uploadsign.json";// 交易：上送电子签名
	public static final String REVERSE_URL			= "https://mpos.example:9901/lklmposfrontsys/trade/tradeReverse.json";// 交易：交易冲正
	public static final String CONSUME_REVOCATION_URL = "https://mpos.example:9901/lklmposfrontsys/trade/cancelConsume.json";// 交易：消费撤销
	public static final String TRADE_INQUIRY_URL	= "https://mpos.example:9901/lklmposfrontsys/trade/tradeQuery.json";// 交易：查询
	public static final String SIGN_CONFIRM_URL		= "https://mpos.example:9901/lklmposfrontsys/trade/signmakesure.json";// 交易：电子签名是否确认
	public static final String PWD_CONFIRM_URL		= "https://mpos.example:9901/lklmposfrontsys/trade/checkAdminpwd.json";// 交易：管理员密码确认
	public static final String PRE_AUTH_URL			= "https://mpos.example:9901/lklmposfrontsys/trade/preAuthorization.json";// 交易：预授权请求
	public static final String PRE_AUTH_CANCEL_URL	= "https://mpos.example:9901/lklmposfrontsys/trade/cancelPreAuthorization.json";// 交易：预授权撤销请求
	public static final String PRE_AUTH_DONE_URL	= "https://mpos.example:9901/lklmposfrontsys/trade/completePreAuthorization.json";// 交易：预授权完成请求
	public static final String PRE_AUTH_DONE_CANCEL_URL	= "https://mpos.example:9901/lklmposfrontsys/trade/cancelCompPreAuthorization.json";// 交易：预授权完成撤销请求
	public static final String KEY_UPDATE_URL		= "https://mpos.example:9901/lklmposfrontsys/trade/updatePublicKey";// 交易：公钥更新
	public static final String AID_UPDATE_URL		= "https://mpos.example:9901/lklmposfrontsys/trade/updateParams.json";// 交易：参数更新
	public static final String ICCARD_NOTIFY_URL	= "https://mpos.example:9901/lklmposfrontsys/trade/uploadNotifyService.json";// 交易：脱机消费通知服务
	
	/**
	 * Fixed operator number sent by every financial request and by the query and signature upload,
	 * but not by the key update, parameter update, password check or signature confirmation
	 * requests.
	 */
	public static final String OPERATORNO	= "010000";// 交易：操作员号

	/**
	 * 发送余额查询http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject balanceInquiryInteract() throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 账户余额查询
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The balance inquiry carries card data (track, pin, req_icdata, stdcardseq) but no
		// amount, so stdtrnsamt need not be set for it; any session field left null is handed to
		// BasicNameValuePair as null.
		params.add(new BasicNameValuePair("requestcode", BALANCE_INQUIRY_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// The response object goes back as HttpUtil returns it, and transport, JSON and
		// BusinessException failures are not caught here.
		return HttpUtil.postRequest(BALANCE_INQUIRY_URL, params, TradeRequests.BALANCE_INQUIRY_TID, true);
	}
	
	/**
	 * 发送消费http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject consumeInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 消费
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Field set matches the balance inquiry with two additions, the amount and an optional
		// order id; the field order differs, which matters only if the server or HttpUtil depends
		// on order.
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("requestcode", CONSUME_TID));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		// The amount is sent exactly as stored in the session string, so any formatting or unit
		// choice has to happen before this call.
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		// TextUtils.isEmpty is true for both null and "", so in either case the orderid field is
		// left out entirely rather than sent empty.
		if(!TextUtils.isEmpty(AppSession.param.orderid)) {
			params.add(new BasicNameValuePair("orderid", AppSession.param.orderid));
		}
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		return HttpUtil.postRequest(CONSUME_URL, params, TradeRequests.CONSUME_TID, true);
	}
	
	/**
	 * 发送预授权请求http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject preAuthInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 预授权
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Same fields, in the same order, as consumeInteract; only the request code and URL
		// differ, including the optional orderid rule.
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("requestcode", PRE_AUTH_TID));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		// As in consume, an empty or null order id omits the field.
		if(!TextUtils.isEmpty(AppSession.param.orderid)) {
			params.add(new BasicNameValuePair("orderid", AppSession.param.orderid));
		}
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Posts to the pre-authorization endpoint with the same trailing true flag used by the
		// other trade calls.
		return HttpUtil.postRequest(PRE_AUTH_URL, params, TradeRequests.PRE_AUTH_TID, true);
	}

	/**
	 * 发送预授权完成请求http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject preAuthDoneInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 预授权完成
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Completion sends the consume field set plus stdauthid from AppSession.param.trade, so
		// that value must be loaded before calling.
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("requestcode", PRE_AUTH_DONE_TID));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		// The only field here not present in preAuthInteract.
		params.add(new BasicNameValuePair("stdauthid", AppSession.param.trade.stdauthid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		// Same optional orderid handling as consume and pre-authorization.
		if(!TextUtils.isEmpty(AppSession.param.orderid)) {
			params.add(new BasicNameValuePair("orderid", AppSession.param.orderid));
		}
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Result is returned without interpretation; callers inspect the JSON themselves.
		return HttpUtil.postRequest(PRE_AUTH_DONE_URL, params, TradeRequests.PRE_AUTH_DONE_TID, true);
	}
	
	/**
	 * 发送电子签名http请求获得服务器返回数据
	 * 
	 * @param file
	 * @param holdermobile
	 * @param fileName
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static boolean signInteract(File file,String holdermobile,String fileName)
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 签名
		Map<String, String> params = new HashMap<String, String>();
		// Uses a Map instead of a list because HttpUtil.upload takes a Map; keys are therefore
		// unique and a HashMap does not preserve insertion order.
		params.put("requestcode", SIGN_TID);
		params.put("userid", AppSession.user.userid);
		params.put("termsn", AppSession.param.trade.termSn);
		params.put("merchantid", AppSession.user.merchantid);
		params.put("operatorno", OPERATORNO);
		params.put("batchno", AppSession.param.trade.batchno);
		params.put("billno", AppSession.param.trade.billno);
		// Unlike most fields this comes from AppSession.param rather than param.trade.
		params.put("trade_eigenvalue", AppSession.param.trade_eigenvalue);
		// The caller's fileName is used twice: as the picturename field and as the key of the file
		// part at the upload, so both always agree.
		params.put("picturename", fileName);
		// String concatenation turns a null holdermobile into the text "null" rather than omitting
		// the field or sending "".
		params.put("holdermobile", holdermobile+"");//持卡人手机号
		params.put("latitude", AppSession.param.latitude);
		params.put("longitude", AppSession.param.longitude);
		// stdstldate and serchno are replaced by "" when null, unlike the other fields in this
		// map, which are put as-is.
		if (AppSession.param.stdstldate == null) {
			params.put("stdstldate", "");
		} else {
			params.put("stdstldate", AppSession.param.stdstldate);// 签购单交易日期
		}
		// serchno is read from param.trade while stdstldate is read from param, so they come from
		// different session objects.
		if (AppSession.param.trade.serchno == null) {
			params.put("serchno", "");
		} else {
			params.put("serchno", AppSession.param.trade.serchno);// 签购单交易序列号
		}

		params.put("factory_code", AppSession.param.factory_code);
		params.put("model_name", AppSession.param.model_name);
		params.put("software_version", AppSession.param.software_version);
		// source, sessionid, version, temcurrent, imei and apptype are added only in this method
		// among the requests shown.
		params.put("source", AppSession.source);
		params.put("sessionid", AppSession.user.sessid);
		params.put("version", AppSession.version);
		// The shared counter is bumped before the upload, so every call uses a new value even if
		// the upload later throws or fails.
		AppSession.transTermCurrent++;
		// Left-pads with eight zeros, e.g. a counter of 42 gives "0000000042".
		String temcurrent = "00000000" + AppSession.transTermCurrent;
		// Keeps the last eight characters, so 42 becomes "00000042"; a counter of nine or more
		// digits such as 123456789 is cut to "23456789".
		temcurrent = temcurrent.substring(temcurrent.length() - 8,
				temcurrent.length());
		params.put("temcurrent", temcurrent);
		params.put("imei", AppSession.imei);
		// appType is turned into a string by concatenation to fit the Map<String, String>.
		params.put("apptype", AppSession.appType + "");

		// A single multipart file part, keyed by fileName, wraps the caller's File; the file is
		// not checked here for existence.
		Map<String, FileBody> files = new HashMap<String, FileBody>();
		files.put(fileName, new FileBody(file));
		// Returns true whenever HttpUtil.upload gives a non-null object, false when it gives null;
		// the JSON content itself is not examined.
		JSONObject result = HttpUtil.upload(SIGN_URL, params, files);
		return result != null;
	}

	/**
	 * 发送公钥更新http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject keyUpdateInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 公钥更新
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Key download sends only identity, location and device fields, with no card data and no
		// operator number.
		params.add(new BasicNameValuePair("requestcode", KEY_UPDATE_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		// keyversion is always the literal "00", not a session value.
		params.add(new BasicNameValuePair("keyversion", "00"));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		
		return HttpUtil.postRequest(KEY_UPDATE_URL, params, TradeRequests.KEY_UPDATE_TID, true);
	}
	
	/**
	 * 发送参数下载http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject aidUpdateInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 参数下载
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Parameter download mirrors keyInteract's field set with paramversion instead of
		// keyversion.
		params.add(new BasicNameValuePair("requestcode", AID_UPDATE_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		// paramversion is fixed at "00" here, whereas iccardNotifyInteract sends
		// AppSession.param.paramversion.
		params.add(new BasicNameValuePair("paramversion", "00"));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		
		return HttpUtil.postRequest(AID_UPDATE_URL, params, TradeRequests.AID_UPDATE_TID, true);
	}
	
	/**
	 * 发送脱机消费通知服务http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject iccardNotifyInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {

		// 通知服务上传
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The notification sends req_icdata with billno and batchno but no track, pin or amount,
		// so those session fields may be unset for this call.
		params.add(new BasicNameValuePair("requestcode", ICCARD_NOTIFY_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		// Reads the session's paramversion, so it must be set before calling or a null is sent.
		params.add(new BasicNameValuePair("paramversion", AppSession.param.paramversion));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		
		// Returns the raw response like the other JSON-returning methods.
		return HttpUtil.postRequest(ICCARD_NOTIFY_URL, params, TradeRequests.ICCARD_NOTIFY_TID, true);
	}

	/**
	 * 发送消费撤销http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject revocationInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 撤销
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Revocation identifies the trade by billno, batchno and stdauthid, and needs the manager
		// password in AppSession.param.managerpwd.
		params.add(new BasicNameValuePair("requestcode", CONSUME_REVOCATION_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		// Only the MD5 digest from HashUtil is sent, computed at call time from the session's
		// password.
		params.add(new BasicNameValuePair("managerpwd", HashUtil.MD5(AppSession.param.managerpwd)));// 管理员密码
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("stdauthid", AppSession.param.trade.stdauthid));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Response is returned unchanged for the caller to interpret.
		return HttpUtil.postRequest(CONSUME_REVOCATION_URL, params, TradeRequests.CONSUME_REVOCATION_TID, true);
	}

	/**
	 * 发送预授权撤销http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject preAuthCancleInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 预授权撤销
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Same set of fields as revocationInteract, differently ordered, with its own request code
		// and URL.
		params.add(new BasicNameValuePair("requestcode", PRE_AUTH_CANCEL_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		// Hashes the session's manager password the same way as revocation.
		params.add(new BasicNameValuePair("managerpwd", HashUtil.MD5(AppSession.param.managerpwd)));// 管理员密码
		params.add(new BasicNameValuePair("stdauthid", AppSession.param.trade.stdauthid));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Result handling matches the other cancellation requests.
		return HttpUtil.postRequest(PRE_AUTH_CANCEL_URL, params, TradeRequests.PRE_AUTH_CANCEL_TID, true);
	}

	/**
	 * 发送预授权完成撤销http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject preAuthDoneCancleInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 预授权完成撤销
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Identical in fields and order to preAuthCancleInteract; only the request code and URL
		// differ.
		params.add(new BasicNameValuePair("requestcode", PRE_AUTH_DONE_CANCEL_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("stdtrnsamt", AppSession.param.stdtrnsamt));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		// Same MD5 hashing of AppSession.param.managerpwd as the other cancellations.
		params.add(new BasicNameValuePair("managerpwd", HashUtil.MD5(AppSession.param.managerpwd)));// 管理员密码
		params.add(new BasicNameValuePair("stdauthid", AppSession.param.trade.stdauthid));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.req_icdata));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Returns the response without further checks.
		return HttpUtil.postRequest(PRE_AUTH_DONE_CANCEL_URL, params, TradeRequests.PRE_AUTH_DONE_CANCEL_TID, true);
	}
	
	/**
	 * 发送查询列表http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static JSONObject tradeseachInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 查询
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Query fields come from AppSession.param, so the caller sets querytype, dates and paging
		// there before each query.
		params.add(new BasicNameValuePair("requestcode", TRADE_INQUIRY_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("querytype", AppSession.param.querytype));
		params.add(new BasicNameValuePair("fromdate", AppSession.param.fromdate));// 查询开始日期
		params.add(new BasicNameValuePair("todate", AppSession.param.todate));// 查询结束日期
		// page and pagecount are sent as whatever strings the session holds; no range check
		// happens here.
		params.add(new BasicNameValuePair("page", AppSession.param.page));// 页码
		params.add(new BasicNameValuePair("pagecount", AppSession.param.pagecount));// 每页的记录的条数
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		
		// These three come from param.trade, so whatever values the last trade left there are sent
		// with the query too.
		params.add(new BasicNameValuePair("stdpriacc", AppSession.param.trade.stdpriacc));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		// 位置信息
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		// oprcode is read from AppSession.param and sent as-is.
		params.add(new BasicNameValuePair("oprcode", AppSession.param.oprcode));// 操作码
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));

		// The query result, such as a page of trade records, is returned as the raw JSON object.
		return HttpUtil.postRequest(TRADE_INQUIRY_URL, params, TradeRequests.TRADE_INQUIRY_TID, true);
	}
	
	/**
	 * 发送管理密码确认http请求获得服务器返回数据
	 * 
	 * @param pwd
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static boolean checkAdminPwdInteract(
			String pwd) throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 管理密码
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Unlike the cancellation requests, the password comes from the pwd argument, not from
		// AppSession.param.managerpwd.
		params.add(new BasicNameValuePair("requestcode", PWD_CONFIRM_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		// Only HashUtil.MD5(pwd) is sent; the argument itself is never placed in the request.
		params.add(new BasicNameValuePair("managerpwd", HashUtil.MD5(pwd)));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		
		// The fourth argument is false here and true in every other postRequest call in this
		// class; its effect is decided inside HttpUtil.
		JSONObject response = HttpUtil.postRequest(PWD_CONFIRM_URL, params, TradeRequests.PWD_CONFIRM_TID, false);
		// Any non-null response counts as success, so a false result only arises when postRequest
		// returns null rather than throwing.
		return response != null;
	}
	
	/**
	 * 发送交易冲正http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static boolean reverseInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {
		// 冲正
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Reversal is the only request that sends carddateout, and it sends no amount.
		params.add(new BasicNameValuePair("requestcode", REVERSE_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("operatorno", OPERATORNO));
		params.add(new BasicNameValuePair("stdtrnscur", AppSession.param.trade.stdtrnscur));
		params.add(new BasicNameValuePair("stdposentc", AppSession.param.stdposentc));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		params.add(new BasicNameValuePair("track", AppSession.param.track));
		params.add(new BasicNameValuePair("pin", AppSession.param.pin));
		params.add(new BasicNameValuePair("stdauthid", AppSession.param.trade.stdauthid));
		params.add(new BasicNameValuePair("carddateout", AppSession.param.carddateout));
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		// Here the req_icdata field carries AppSession.param.arpc, not AppSession.param.req_icdata
		// as in the other requests.
		params.add(new BasicNameValuePair("req_icdata", AppSession.param.arpc));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		params.add(new BasicNameValuePair("stdcardseq", AppSession.param.stdcardseq));
		
		// Uses the trade flag true like the other card requests, then reduces the response to a
		// non-null test.
		JSONObject response = HttpUtil.postRequest(REVERSE_URL, params, TradeRequests.REVERSE_TID, true);
		// True for any non-null response; the response body is discarded, so any server detail in
		// it is not passed back to the caller.
		return response != null;
	}

	/**
	 * 发送电子签名是否确认http请求获得服务器返回数据
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	public static boolean exchangeInteract()
			throws ClientProtocolException, IOException, JSONException, BusinessException {

		// 电子签名是否确认
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Signature confirmation identifies the trade only by billno and batchno, with no card
		// data, amount or operator number.
		params.add(new BasicNameValuePair("requestcode", SIGN_CONFIRM_TID));
		params.add(new BasicNameValuePair("userid", AppSession.user.userid));
		params.add(new BasicNameValuePair("termsn", AppSession.param.trade.termSn));
		params.add(new BasicNameValuePair("merchantid", AppSession.user.merchantid));
		params.add(new BasicNameValuePair("billno", AppSession.param.trade.billno));
		params.add(new BasicNameValuePair("batchno", AppSession.param.trade.batchno));
		
		// Location fields are sent here as in every other request.
		params.add(new BasicNameValuePair("latitude", AppSession.param.latitude));
		params.add(new BasicNameValuePair("longitude", AppSession.param.longitude));
		
		// Device identification fields close every request list in this class.
		params.add(new BasicNameValuePair("factory_code", AppSession.param.factory_code));
		params.add(new BasicNameValuePair("model_name", AppSession.param.model_name));
		params.add(new BasicNameValuePair("software_version", AppSession.param.software_version));
		
		// Any non-null response yields true below, and the JSON body is not returned to the
		// caller.
		JSONObject response = HttpUtil.postRequest(SIGN_CONFIRM_URL, params, TradeRequests.SIGN_CONFIRM_TID, true);
		return response != null;
	}
}
