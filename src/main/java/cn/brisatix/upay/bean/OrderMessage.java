/*
 * Reads the order_sn that genFenvetixOrderInfo returns inside its data. parseHttpResultData never
 * throws: missing data, invalid JSON or a missing order_sn key all end in null, so callers must
 * check the result.
 */
package cn.brisatix.upay.bean;

import org.json.JSONObject;

/**
 * genFenvetixOrderInfo 返回的订单号
 */
public class OrderMessage {
	private String order_sn;

	/** data 缺少 order_sn 或非法时返回 null */
	public static OrderMessage parseHttpResultData(HttpResult result) {
		try {
			OrderMessage message = new OrderMessage();
			message.order_sn = new JSONObject(result.getData()).getString("order_sn");
			return message;
		} catch (Exception e) {
			return null;
		}
	}

	public String getOrder_sn() {
		return order_sn;
	}
}
