package cn.brisatix.upay.util;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cn.brisatix.upay.bean.AlipayPayDetail;

public class JsonUtils {

	/** 交易记录的 public String 字段转 JSON（TradeParser.parseTrade 的逆操作） */
	public static String toJson(TransactionRecord trade) {
		try {
			JSONObject o = new JSONObject();
			for (Field f : TransactionRecord.class.getFields()) {
				if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
					o.put(f.getName(), f.get(trade));
				}
			}
			return o.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** 支付宝支付详情，从不返回 null */
	public static AlipayPayDetail parse(String json) {
		AlipayPayDetail detail = new AlipayPayDetail();
		try {
			detail.setBuyer_logon_id(new JSONObject(json).optString("buyer_logon_id", null));
		} catch (Exception e) {
			// 空或非法 JSON
		}
		return detail;
	}
}
