/*
 * Replacement of the upay platform server (stubs/server), for tests and the start command: loopback
 * HTTPS on port 9902 (api.upay.example through the hosts file), merchants and orders in memory, every
 * answer built from what it was sent and holds. Envelope {"code":10000,"msg":"...","data":{...}}.
 * Codes: 40001 商户验证失败, 40002 参数错误/金额无效, 40004 付款码无效, 40005 订单状态不允许撤销,
 * 40400 订单不存在, 50003 已记录.
 * Buyer's codes: Alipay 16-24 digits starting 25..30; WeChat 18 digits starting 10..15. Such an order
 * is created waiting (0); the 1st query still answers 0, the 2nd turns it paid (1), or closed (404)
 * when the code ends in "0000". A GET of a QR order's qr_code URL is the buyer paying it (0 -> 1).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlatformServer {
	public static final int PORT = 9902;
	public static final String BASE = "https://api.upay.example:" + PORT;

	public static final class Merchant {
		public String storeId, appId, appKey, storeName, lklAppId, lklAppKey, lklUserName, lklPassword, lklMerchantName, lklManagerPassword;
	}

	public static final class Order {
		public String orderSn, storeId, orderId, payWay, subject, dynamicId, ctime, operator, remark, notifyUrl, qrCode;
		public String payDetail = "{}";
		public long totalFee;
		public int status;
		public int queries;
		public final Set<String> recorded = new HashSet<String>();
	}

	private static PlatformServer instance;
	private HttpsServer server;
	private final Map<String, Merchant> merchants = new HashMap<String, Merchant>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private long seq;

	private PlatformServer() {
	}

	/** Starts it if it is not running; merchants and orders outlive stop()/start(). */
	public static synchronized PlatformServer start() {
		if (instance == null) {
			instance = new PlatformServer();
		}
		if (instance.server == null) {
			try {
				HttpsServer s = LoopbackHttps.create(PORT);
				final PlatformServer p = instance;
				s.createContext("/", ex -> p.handle(ex));
				s.start();
				instance.server = s;
			} catch (Exception e) {
				throw new IllegalStateException("platform server: " + e, e);
			}
		}
		return instance;
	}

	/** Unreachable until the next start(). */
	public static synchronized void stop() {
		if (instance != null && instance.server != null) {
			instance.server.stop(0);
			instance.server = null;
		}
	}

	public synchronized Merchant addMerchant(String storeId, String appId, String appKey, String storeName, String lklAppId, String lklAppKey,
			String lklUserName, String lklPassword, String lklMerchantName, String lklManagerPassword) {
		Merchant m = new Merchant();
		m.storeId = storeId; m.appId = appId; m.appKey = appKey; m.storeName = storeName;
		m.lklAppId = lklAppId; m.lklAppKey = lklAppKey; m.lklUserName = lklUserName; m.lklPassword = lklPassword;
		m.lklMerchantName = lklMerchantName; m.lklManagerPassword = lklManagerPassword;
		merchants.put(storeId, m);
		return m;
	}

	public synchronized List<Order> orders() {
		return new ArrayList<Order>(orders.values());
	}

	public synchronized Order order(String orderSn) {
		return orders.get(orderSn);
	}

	/** Forgets all merchants and orders. */
	public synchronized void reset() {
		merchants.clear();
		orders.clear();
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String answer;
			synchronized (this) {
				answer = path.startsWith("/upay/qr/") ? scan(path.substring(9)) : answer(path, form(ex.getRequestBody()));
			}
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private String answer(String path, Map<String, String> f) throws Exception {
		Merchant m = merchants.get(f.get("brisatix_store_id"));
		if (m == null || !m.appId.equals(f.get("brisatix_app_id")) || !m.appKey.equals(f.get("brisatix_app_key"))) {
			return reply(40001, "商户验证失败", null);
		}
		switch (path) {
		case "/upay/store/checkPermissions.json":
			JSONObject store = new JSONObject();
			store.put("brisatix_store_id", m.storeId).put("brisatix_appid", m.appId).put("brisatix_appkey", m.appKey)
					.put("store_name", m.storeName).put("lkl_appid", m.lklAppId).put("lkl_appkey", m.lklAppKey)
					.put("lkl_mpos_username", m.lklUserName).put("lkl_mpos_password", m.lklPassword)
					.put("lkl_merchant_name", m.lklMerchantName).put("lkl_manager_password", m.lklManagerPassword)
					.put("is_landscape", false);
			return reply(10000, "成功", store);
		case "/upay/alipay/pay.json":
		case "/upay/weixin/pay.json": {
			boolean ali = path.contains("alipay");
			String code = f.get("dynamic_id");
			if (code == null || !code.matches(ali ? "(2[5-9]|30)\\d{14,22}" : "1[0-5]\\d{16}")) {
				return reply(40004, "付款码无效", null);
			}
			Order o = newOrder(m, f, ali ? "ALIPAY" : "WEIXIN");
			if (o == null) {
				return reply(40002, "金额无效", null);
			}
			o.dynamicId = code;
			return reply(10000, "成功", json(o));
		}
		case "/upay/alipay/qrcode.json":
		case "/upay/weixin/qrcode.json": {
			boolean ali = path.contains("alipay");
			Order o = newOrder(m, f, ali ? "ALIPAY" : "WEIXIN");
			if (o == null) {
				return reply(40002, "金额无效", null);
			}
			o.notifyUrl = f.get("notify_url");
			o.qrCode = BASE + "/upay/qr/" + o.orderSn;
			JSONObject data = json(o).put("qr_code", o.qrCode);
			if (ali) {
				data.put("big_pic_url", o.qrCode + "/big.png").put("small_pic_url", o.qrCode + "/small.png");
			}
			return reply(10000, "成功", data);
		}
		case "/upay/fenvetix/order.json": {
			f.put("total_fee", "0");
			Order o = newOrder(m, f, "fenvetix");
			return reply(10000, "成功", new JSONObject().put("order_sn", o.orderSn));
		}
		case "/upay/fenvetix/result.json": {
			Order o = owned(m, f.get("order_sn"));
			String type = f.get("type");
			if (o == null) {
				return reply(40400, "订单不存在", null);
			}
			if (!"checkout".equals(type) && !"refund".equals(type) && !"reverse".equals(type)) {
				return reply(40002, "参数错误", null);
			}
			if (!o.recorded.add(type)) {
				return reply(50003, "已记录", null);
			}
			o.status = "checkout".equals(type) ? 1 : "refund".equals(type) ? 2 : 404;
			o.operator = f.get("operator");
			o.remark = f.get("remark");
			if (f.get("order_pay_detail") != null) {
				o.payDetail = f.get("order_pay_detail");
				try {
					String amt = new JSONObject(o.payDetail).optString("stdtrnsamt", "");
					if (!amt.isEmpty()) {
						o.totalFee = new BigDecimal(amt).movePointRight(2).longValueExact();
					}
				} catch (Exception ignored) {
					// not a trade JSON: the amount stays
				}
			}
			return reply(10000, "成功", json(o));
		}
		case "/upay/order/query.json":
		case "/upay/order/queryById.json": {
			Order o = owned(m, f.containsKey("order_sn") ? f.get("order_sn") : f.get("transaction_id"));
			if (o == null && path.endsWith("queryById.json") && f.get("order_id") != null) {
				for (Order each : orders.values()) {
					if (each.storeId.equals(m.storeId) && f.get("order_id").equals(each.orderId)) {
						o = each; // the latest one with that merchant order id
					}
				}
			}
			if (o == null) {
				return reply(40400, "订单不存在", null);
			}
			if (o.status == 0 && o.dynamicId != null && ++o.queries >= 2) {
				settle(o);
			}
			return reply(10000, "成功", json(o));
		}
		case "/upay/order/revoke.json": {
			Order o = owned(m, f.get("order_sn"));
			if (o == null) {
				return reply(40400, "订单不存在", null);
			}
			if (o.status != 1) {
				return reply(40005, "订单状态不允许撤销", null);
			}
			o.status = 2;
			o.operator = f.get("operator");
			return reply(10000, "成功", json(o));
		}
		default:
			return null;
		}
	}

	/** A paid order's detail comes from the buyer's code; a code ending in 0000 closes the order. */
	private void settle(Order o) throws Exception {
		String code = o.dynamicId;
		if (code.endsWith("0000")) {
			o.status = 404;
			return;
		}
		o.status = 1;
		o.payDetail = "ALIPAY".equals(o.payWay)
				? new JSONObject().put("buyer_logon_id", "138****" + code.substring(code.length() - 4)).toString()
				: new JSONObject().put("openid", "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 27)).toString();
	}

	private String scan(String rest) throws Exception {
		Order o = orders.get(rest);
		if (o == null || o.qrCode == null) {
			return null;
		}
		if (o.status == 0) {
			o.status = 1;
		}
		return reply(10000, "成功", json(o));
	}

	private Order newOrder(Merchant m, Map<String, String> f, String payWay) {
		long fee;
		try {
			fee = Long.parseLong(f.get("total_fee"));
		} catch (Exception e) {
			return null;
		}
		if (fee < 0 || (fee == 0 && !"fenvetix".equals(payWay))) {
			return null;
		}
		Order o = new Order();
		Date now = new Date();
		o.orderSn = new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%08d", ++seq);
		o.ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		o.storeId = m.storeId;
		o.orderId = f.get("order_id");
		o.payWay = payWay;
		o.totalFee = fee;
		o.subject = f.get("subject");
		o.operator = f.get("operator");
		o.remark = f.get("remark");
		orders.put(o.orderSn, o);
		return o;
	}

	private Order owned(Merchant m, String orderSn) {
		Order o = orderSn == null ? null : orders.get(orderSn);
		return o != null && o.storeId.equals(m.storeId) ? o : null;
	}

	private static JSONObject json(Order o) throws Exception {
		JSONObject j = new JSONObject();
		j.put("order_sn", o.orderSn).put("total_fee", o.totalFee).put("status", o.status).put("ctime", o.ctime)
				.put("pay_way", o.payWay).put("subject", o.subject).put("order_id", o.orderId);
		try {
			j.put("order_pay_detail", new JSONObject(o.payDetail));
		} catch (Exception e) {
			j.put("order_pay_detail", o.payDetail);
		}
		return j;
	}

	private static String reply(int code, String msg, JSONObject data) throws Exception {
		JSONObject j = new JSONObject().put("code", code).put("msg", msg);
		if (data != null) {
			j.put("data", data);
		}
		return j.toString();
	}

	/** application/x-www-form-urlencoded; empty values count as absent. */
	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : new String(buf.toByteArray(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && eq < pair.length() - 1) {
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return f;
	}
}
