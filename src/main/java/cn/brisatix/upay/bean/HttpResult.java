/*
 * Parsed reply of the platform: PayApi.postRequest builds one only when the body is JSON with a
 * "code" key, keeping msg and the raw text of data. data is null when the reply had no data or a
 * JSON null.
 */
package cn.brisatix.upay.bean;

/**
 * 平台返回 {code, msg, data}；data 为原始 JSON 文本
 */
public class HttpResult {
	private int code;
	private String msg;
	private String data;

	public HttpResult(int code, String msg, String data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}

	/**
	 * Returns only msg, so string concatenation shows the platform message.
	 */
	@Override
	public String toString() {
		return msg;
	}
}
