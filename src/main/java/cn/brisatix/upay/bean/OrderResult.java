/*
 * Turns the platform's order JSON into a flat object; MobilePayActivity parses every pay and query
 * reply with it, branches on status and copies the other fields into its result intent. Failure to
 * parse the whole text gives null, while missing fields take the defaults described below.
 */
package cn.brisatix.upay.bean;

import org.json.JSONObject;

/**
 * 平台订单
 */
public class OrderResult {
	private String order_sn;
	private Long total_fee;
	private int status;
	private String ctime;
	private String pay_way;
	private String order_pay_detail;
	private String qr_code;
	private String big_pic_url;
	private String small_pic_url;

	/** null 或非法 JSON 返回 null */
	public static OrderResult parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			OrderResult r = new OrderResult();
			r.order_sn = str(o, "order_sn");
			// optLong yields 0 for a missing or non-numeric total_fee, so total_fee is never null
			// after parse, which setResultData relies on when it unboxes it.
			r.total_fee = o.optLong("total_fee");
			// A missing status becomes 0, and MobilePayActivity then compares that 0 against
			// UpayResult.UNPAID and PAID like any other status.
			r.status = o.optInt("status");
			r.ctime = str(o, "ctime");
			r.pay_way = str(o, "pay_way");
			r.order_pay_detail = str(o, "order_pay_detail"); // 对象时保留其 JSON 文本
			r.qr_code = str(o, "qr_code");
			r.big_pic_url = str(o, "big_pic_url");
			r.small_pic_url = str(o, "small_pic_url");
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	private static String str(JSONObject o, String key) {
		// isNull is true for both an absent key and JSON null, so those map to null instead of the
		// empty string optString would return.
		return o.isNull(key) ? null : o.optString(key);
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public Long getTotal_fee() {
		return total_fee;
	}

	public int getStatus() {
		return status;
	}

	public String getCtime() {
		return ctime;
	}

	public String getPay_way() {
		return pay_way;
	}

	public String getOrder_pay_detail() {
		return order_pay_detail;
	}

	public String getQr_code() {
		return qr_code;
	}

	public String getBig_pic_url() {
		return big_pic_url;
	}

	public String getSmall_pic_url() {
		return small_pic_url;
	}
}
