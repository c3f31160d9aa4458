/*
 * Client for the payment platform: each public method builds form parameters, always starting with
 * the three merchant credentials, and posts them to one endpoint through postRequest. postRequest
 * is the only place that talks to the network; it turns a 200 reply with a JSON "code" into an
 * HttpResult and every other outcome into null, so callers check for null and never catch
 * exceptions. All calls block, so they must run off the main thread, as MobilePayActivity's
 * PayTask does.
 */
package cn.brisatix.upay.network;

import android.util.Log;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.util.JsonUtils;

/**
 * 收银平台接口：表单上送，返回 {code, msg, data}；连不上或应答不是该格式时返回 null
 */
public class PayApi {
	/**
	 * Every endpoint shares one host and port and differs only in path.
	 */
	public static final String CHECK_PERMISSIONS_URL = "https://api.upay.example:9902/upay/store/checkPermissions.json";// 商户验证
	public static final String QUERY_ORDER_URL = "https://api.upay.example:9902/upay/order/query.json";// 按平台订单号查询
	public static final String QUERY_ORDER_BY_ID_URL = "https://api.upay.example:9902/upay/order/queryById.json";// 按流水号/商户订单号查询
	public static final String REVOKE_URL = "https://api.upay.example:9902/upay/order/revoke.json";// 撤销
	public static final String ALIPAY_QRCODE_URL = "https://api.upay.example:9902/upay/alipay/qrcode.json";// 支付宝二维码
	public static final String WECHAT_QRCODE_URL = "https://api.upay.example:9902/upay/weixin/qrcode.json";// 微信二维码
	public static final String ALIPAY_URL = "https://api.upay.example:9902/upay/alipay/pay.json";// 支付宝付款码支付
	public static final String WECHAT_PAY_URL = "https://api.upay.example:9902/upay/weixin/pay.json";// 微信付款码支付
	public static final String FENVETIX_ORDER_URL = "https://api.upay.example:9902/upay/fenvetix/order.json";// 刷卡下单
	public static final String FENVETIX_RESULT_URL = "https://api.upay.example:9902/upay/fenvetix/result.json";// 刷卡结果上送

	private static final String TAG = "PayApi";

	/**
	 * One client is shared by every call; useSystemProperties takes proxy and TLS settings from
	 * JVM system properties, and NoConnectionReuseStrategy opens a new connection for each
	 * request.
	 */
	private static HttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
			.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build())
			.build();

	/**
	 * Sends only the credentials, and the reply's data carries the merchant settings.
	 */
	public static HttpResult checkPermissions(String storeId, String appId, String appKey) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		return postRequest(CHECK_PERMISSIONS_URL, params);
	}

	/**
	 * Both ids are always sent; a null value goes out as the bare key with no value.
	 */
	public static HttpResult queryOrderById(String storeId, String appId, String appKey, String transactionId, String orderId) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("transaction_id", transactionId));
		params.add(new BasicNameValuePair("order_id", orderId));
		return postRequest(QUERY_ORDER_BY_ID_URL, params);
	}

	/**
	 * The two QR code calls send identical parameters and differ only in endpoint.
	 */
	public static HttpResult getAlipayQrCode(String storeId, String appId, String appKey, String orderId, long amount, String subject, String notifyUrl) {
		return postRequest(ALIPAY_QRCODE_URL, qrCodeParams(storeId, appId, appKey, orderId, amount, subject, notifyUrl));
	}

	public static HttpResult getWeChatQrCode(String storeId, String appId, String appKey, String orderId, long amount, String subject, String notifyUrl) {
		return postRequest(WECHAT_QRCODE_URL, qrCodeParams(storeId, appId, appKey, orderId, amount, subject, notifyUrl));
	}

	/**
	 * dynamicId is the buyer's scanned code and orderId the merchant's own order id; weChatPay
	 * sends the same form to the WeChat endpoint.
	 */
	public static HttpResult alipay(String storeId, String appId, String appKey, long amount, String dynamicId, String subject, String orderId, String operator, String remark) {
		return postRequest(ALIPAY_URL, payParams(storeId, appId, appKey, amount, dynamicId, subject, orderId, operator, remark));
	}

	public static HttpResult weChatPay(String storeId, String appId, String appKey, long amount, String dynamicId, String subject, String orderId, String operator, String remark) {
		return postRequest(WECHAT_PAY_URL, payParams(storeId, appId, appKey, amount, dynamicId, subject, orderId, operator, remark));
	}

	/**
	 * Looks an order up by the platform's order_sn, the call PayTask repeats while polling.
	 */
	public static HttpResult queryOrder(String storeId, String appId, String appKey, String orderSn) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("order_sn", orderSn));
		return postRequest(QUERY_ORDER_URL, params);
	}

	/**
	 * The merchant order id is sent as order_id, and OrderMessage.parseHttpResultData reads
	 * order_sn from the reply.
	 */
	public static HttpResult genFenvetixOrderInfo(String storeId, String appId, String appKey, String linkOrderId) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("order_id", linkOrderId));
		return postRequest(FENVETIX_ORDER_URL, params);
	}

	/** 与 syncToServer 上送相同的请求 */
	public static HttpResult putResultToServer(MsgInfo.MposCheckoutType type, Store store, String orderSn, TransactionRecord trade, String operator, String remark) {
		// The trade record is serialized by JsonUtils.toJson and sent as order_pay_detail, the
		// same text a stored Data row holds.
		return postRequest(FENVETIX_RESULT_URL, resultParams(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(),
				orderSn, JsonUtils.toJson(trade), type, operator, remark));
	}

	public static HttpResult syncToServer(Data data) {
		// Maps Data's fields one to one onto resultParams, so a stored row resends the original
		// upload.
		return postRequest(FENVETIX_RESULT_URL, resultParams(data.getBrisatix_store_id(), data.getBrisatix_app_id(), data.getBrisatix_app_key(),
				data.getBrisatix_order_sn(), data.getOrder_pay_detail(), data.getType(), data.getOperator(), data.getRemark()));
	}

	/** 支付宝/微信订单撤销 */
	public static HttpResult revoke(String storeId, String appId, String appKey, String orderSn, String operator) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("order_sn", orderSn));
		params.add(new BasicNameValuePair("operator", operator));
		return postRequest(REVOKE_URL, params);
	}

	/**
	 * Returns a new mutable list on each call so that callers can append their own keys after the
	 * credentials.
	 */
	private static List<BasicNameValuePair> merchantParams(String storeId, String appId, String appKey) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("brisatix_store_id", storeId));
		params.add(new BasicNameValuePair("brisatix_app_id", appId));
		params.add(new BasicNameValuePair("brisatix_app_key", appKey));
		return params;
	}

	private static List<BasicNameValuePair> qrCodeParams(String storeId, String appId, String appKey, String orderId, long amount, String subject, String notifyUrl) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("order_id", orderId));
		params.add(new BasicNameValuePair("total_fee", String.valueOf(amount)));
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("notify_url", notifyUrl));
		return params;
	}

	private static List<BasicNameValuePair> payParams(String storeId, String appId, String appKey, long amount, String dynamicId, String subject, String orderId, String operator, String remark) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("total_fee", String.valueOf(amount)));
		params.add(new BasicNameValuePair("dynamic_id", dynamicId));
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("order_id", orderId));
		params.add(new BasicNameValuePair("operator", operator));
		params.add(new BasicNameValuePair("remark", remark));
		return params;
	}

	private static List<BasicNameValuePair> resultParams(String storeId, String appId, String appKey, String orderSn, String payDetail, MsgInfo.MposCheckoutType type, String operator, String remark) {
		List<BasicNameValuePair> params = merchantParams(storeId, appId, appKey);
		params.add(new BasicNameValuePair("order_sn", orderSn));
		params.add(new BasicNameValuePair("order_pay_detail", payDetail));
		// A null type sends a null value and does not throw.
		params.add(new BasicNameValuePair("type", type == null ? null : type.name()));
		params.add(new BasicNameValuePair("operator", operator));
		params.add(new BasicNameValuePair("remark", remark));
		return params;
	}

	private static HttpResult postRequest(String url, List<BasicNameValuePair> params) {
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			// The body is read before the status check, so the entity is always consumed even when
			// the status is not 200.
			String str = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			JSONObject json = new JSONObject(str);
			// A JSON body without "code" counts as a failed call and not as an error reply.
			if (!json.has("code")) {
				return null;
			}
			// data keeps its JSON text: {"code":10000,"msg":"ok","data":{"order_sn":"A1"}} gives
			// code 10000, msg "ok" and data as the text of that inner object, while a JSON null or
			// missing data gives null and a missing msg gives "".
			Object data = json.opt("data");
			return new HttpResult(json.getInt("code"), json.optString("msg"),
					data == null || data == JSONObject.NULL ? null : data.toString());
		} catch (Exception e) {
			// Network errors, invalid JSON and a non-integer code all end here, logged with the
			// URL and returned as null.
			Log.e(TAG, url + " : " + e);
			return null;
		}
	}
}
