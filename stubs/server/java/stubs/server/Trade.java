/*
 * Part of the servers' replacements (stubs/server): a trade as the card-acquiring front server
 * stand-in (FrontServer) records it.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public class Trade {
	public String trantype, billno, batchno, stdpriacc, tradetime, date, stdauthid, syspreferno, serchno;
	public String orderid, termsn, merchantid, cardbank, eigenvalue, arpc, stdposentc, icNotify;
	public long amount;// 分
	public String origBillno;// 撤销、完成、冲正所对应的原交易凭证号
	public String closedBy;// 撤销/完成本交易的凭证号
	public boolean reversed;

	/** The fields of a trade reply. */
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("trantype", trantype).put("billno", billno).put("batchno", batchno).put("stdpriacc", stdpriacc);
		o.put("tradetime", tradetime).put("stdauthid", stdauthid).put("syspreferno", syspreferno);
		o.put("serchno", serchno).put("termsn", termsn).put("cardbank", cardbank).put("institution", FrontServer.INSTITUTION);
		o.put("stdtrnsamt", String.valueOf(amount)).put("trade_eigenvalue", eigenvalue);
		if (orderid != null && !orderid.isEmpty())
			o.put("orderid", orderid);
		if (arpc != null)
			o.put("arpc", arpc);
		return o;
	}
}
