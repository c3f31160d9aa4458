/*
 * Pulls the openid out of a WeChat pay detail. parseStr always returns an object, so
 * MobilePayActivity can call getOpenid() directly and gets null when the detail is missing, not
 * JSON or has no openid.
 */
package cn.brisatix.upay.bean;

import org.json.JSONObject;

public class WeChatPayDetail {
	private String openid;

	/** 从不返回 null */
	public static WeChatPayDetail parseStr(String json) {
		WeChatPayDetail detail = new WeChatPayDetail();
		try {
			// The null fallback gives a missing openid as null and not as an empty string.
			detail.openid = new JSONObject(json).optString("openid", null);
		} catch (Exception e) {
			// 空或非法 JSON：openid 为 null
		}
		return detail;
	}

	public String getOpenid() {
		return openid;
	}
}
