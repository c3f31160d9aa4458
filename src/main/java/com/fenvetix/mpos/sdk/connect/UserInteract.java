/*
 * Builds form fields for the user account calls (register, login, password change and reset,
 * logout) and sends each through HttpUtil.postRequest to its fixed endpoint with the matching
 * request code. Each method adds the code both as a requestcode field and as the code argument,
 * and always asks for the short connect timeout. Outcomes come from HttpUtil.parseStatus: a server
 * error surfaces as BusinessException, and the status also lands in AppSession. formate reads a
 * string field with a default of 0.
 */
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

public class UserInteract {

	/**
	 * None of these codes contains T, so postRequest gives each call a UUID temcurrent rather than
	 * the sequence counter.
	 */
	public static final String REGIST_TID = "U00001";
	public static final String LOGIN_TID = "U00002";
	public static final String PWD_CHANGE_TID = "U00003";
	public static final String PWD_RESET_TID = "U00004";
	public static final String LOGOUT_TID = "U00005";
	public static final String REGIST_URL = "https://mpos.gateway.example:9901/mposfrontsys/user/register.json";
	public static final String LOGIN_URL = "https://mpos.gateway.example:9901/mposfrontsys/user/login.json";
	public static final String PWD_CHANGE_URL = "https://mpos.gateway.example:9901/mposfrontsys/user/changepwd.json";
	public static final String LOGOUT_URL = "https://mpos.gateway.example:9901/mposfrontsys/user/logout.json";
	public static final String PWD_RESET_URL = "https://mpos.gateway.example:9901/mposfrontsys/user/resetpwd.json";

	/**
	 * 登录接口
	 */
	public static JSONObject LoginInteract(String appid, String appkey,
			String usrNm, String pwd) throws ClientProtocolException,
			IOException, JSONException, BusinessException {
		// Returns the reply's data object as is, which is null when a successful reply has no
		// data. appscreenflag is read from AppSession at call time.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("requestcode", LOGIN_TID));
		nameValuePairs.add(new BasicNameValuePair("appid", appid));
		nameValuePairs.add(new BasicNameValuePair("appkey", appkey));
		nameValuePairs.add(new BasicNameValuePair("loginname", usrNm));
		nameValuePairs.add(new BasicNameValuePair("password", pwd));
		nameValuePairs.add(new BasicNameValuePair("appscreenflag",AppSession.appscreenflag));
		return HttpUtil.postRequest(LOGIN_URL, nameValuePairs, LOGIN_TID,
				false);
	}

	public static String registInteract(String appid, String appkey, String usrNm,
			String pwd, String mobile, String id, String email,String address) throws ClientProtocolException,
			IOException, JSONException, BusinessException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("requestcode", REGIST_TID));
		nameValuePairs.add(new BasicNameValuePair("appid", appid));
		nameValuePairs.add(new BasicNameValuePair("appkey", appkey));
		nameValuePairs.add(new BasicNameValuePair("loginname", usrNm));
		nameValuePairs.add(new BasicNameValuePair("password", pwd));
		nameValuePairs.add(new BasicNameValuePair("mobilenum", mobile));
		nameValuePairs.add(new BasicNameValuePair("idcardinum", id));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("address", address));

		JSONObject dataJson = HttpUtil.postRequest(REGIST_URL, nameValuePairs,
				REGIST_TID, false);
		// Expects the data of a successful reply to carry loginname; getString throws
		// JSONException if the key is absent.
		return dataJson.getString("loginname");
	}

	public static void pwdReset(String appid, String appkey, String username,
			String email, String mobilenum) throws ClientProtocolException,
			IOException, JSONException, BusinessException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("requestcode", PWD_RESET_TID));
		nameValuePairs.add(new BasicNameValuePair("appid", appid));
		nameValuePairs.add(new BasicNameValuePair("appkey", appkey));
		nameValuePairs.add(new BasicNameValuePair("loginname", username));
		nameValuePairs.add(new BasicNameValuePair("mobilenum", mobilenum));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		// The reply's data is discarded. Success is shown only by returning without a
		// BusinessException.
		HttpUtil.postRequest(PWD_RESET_URL, nameValuePairs,
				PWD_RESET_TID, false);
	}

	public static void changePwdInteract(String oldpwd, String newpwd)
			throws ClientProtocolException, IOException, JSONException,
			BusinessException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("requestcode", PWD_CHANGE_TID));
		// Needs a logged-in AppSession.user for its userid; postRequest also reads its session id.
		nameValuePairs.add(new BasicNameValuePair("userid",
				AppSession.user.userid));
		nameValuePairs.add(new BasicNameValuePair("oldpassword", oldpwd));
		nameValuePairs.add(new BasicNameValuePair("newpassword", newpwd));
		HttpUtil.postRequest(PWD_CHANGE_URL, nameValuePairs,
				PWD_CHANGE_TID, false);

	}

	public static void logoutInteract() throws ClientProtocolException,
			IOException, JSONException, BusinessException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Like changePwdInteract, this reads userid from AppSession.user, so it must run while a
		// user is set.
		nameValuePairs.add(new BasicNameValuePair("userid",
				AppSession.user.userid));
		nameValuePairs.add(new BasicNameValuePair("requestcode", LOGOUT_TID));
		HttpUtil.postRequest(LOGOUT_URL, nameValuePairs,
				LOGOUT_TID, false);
	}

	/**
	 * Returns the key's string value, or 0 when the key is missing or its value is empty. For
	 * example, {"amt":""} gives 0 and {"amt":"12"} gives 12.
	 */
	public static String formate(String key, JSONObject data)
			throws JSONException {
		if (data.has(key)) {
			String response = data.getString(key);
			if (response.isEmpty() || response == null)
				response = "0";
			return response;
		}
		return "0";
	}

}
