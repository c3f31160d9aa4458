package cn.brisatix.upay.util;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TradeParser {

	/** JsonUtils.toJson 的逆操作；非法输入返回 null */
	public static TransactionRecord parseTrade(String json) {
		try {
			JSONObject o = new JSONObject(json);
			TransactionRecord trade = new TransactionRecord();
			for (Field f : TransactionRecord.class.getFields()) {
				if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && !o.isNull(f.getName())) {
					f.set(trade, o.optString(f.getName()));
				}
			}
			return trade;
		} catch (Exception e) {
			return null;
		}
	}
}
