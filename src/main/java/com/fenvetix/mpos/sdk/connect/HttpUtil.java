/*
 * Sends form-encoded or multipart POST requests to the payment front system and turns each JSON
 * reply into either its data object or a BusinessException. postRequest copies the caller's
 * fields, appends session fields read from AppSession, posts them, and hands the parsed body to
 * parseStatus; upload builds a multipart body and also ends in parseStatus. parseStatus writes the
 * reply's status code and message into AppSession on every call, and on failure also stores arpc,
 * batch and bill numbers there, so callers read those globals after a call. AppSession.user must
 * be set before postRequest runs, because its session id is read on every request.
 */
package com.fenvetix.mpos.sdk.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.CommonUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {



    private static String logTag="HttpUtil";

    /**
     * Typed as DefaultTrustManager but created with length zero, so it holds no trust manager
     * instances.
     */
    static TrustManager[] trustManagers = new DefaultTrustManager[0];
    /**
     * Passes every hostname check to the platform's default HTTPS hostname verifier and adds no
     * rule of its own.
     */
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Inner non-static class, so an instance needs an enclosing HttpUtil. Each check looks up the
     * system trust manager again rather than caching it, and the class reports no accepted
     * issuers.
     */
    class DefaultTrustManager implements X509TrustManager {

        // 使用系统默认的证书信任库进行校验
        private X509TrustManager systemTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached only when the factory yields no X509 manager. Failing here rejects the chain
            // rather than accepting it.
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            systemTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            systemTrustManager().checkClientTrusted(chain, authType);
        }
    }


    /**
     * 需要发送的请求+上送的报文内容写在nameValuePairs里面
     *
     * @param islong         是否响应超时时间不一致
     */
    public static JSONObject postRequest(String URL,
                                         List<? extends NameValuePair> params, String requestCode, boolean islong)
            throws ClientProtocolException, IOException, JSONException, BusinessException {
        // The parameter type List<? extends NameValuePair> cannot take add calls, so a new list is
        // built and the caller's list is left unchanged.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params);

        // Appends the session header fields to a copy of the caller's list.
        HttpPost httpPost = new HttpPost(URL);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("Connection", "Keep-Alive");
        httpPost.setHeader("Charset", "UTF-8");

        // 头请求报文
        nameValuePairs.add(new BasicNameValuePair("version", AppSession.version));
        nameValuePairs.add(new BasicNameValuePair("source", AppSession.source));
        // Dereferences AppSession.user, so this runs only after a user object has been set. A call
        // made before that fails here, outside the try block below.
        nameValuePairs.add(new BasicNameValuePair("sessionid",
                AppSession.user.sessid));

        // Only request codes containing T get the sequential counter. The U-prefixed codes in
        // UserInteract get a UUID instead.
        if (requestCode.contains("T")) {
            // The counter runs up to 99999999 and then restarts. Because the increment follows the
            // reset, the next value after the limit is 2, not 1.
            if (AppSession.transTermCurrent >= 99999999)
                AppSession.transTermCurrent = 1;
            ++AppSession.transTermCurrent;
            // Left-pads the counter to eight digits: 42 gives 0000000042, and keeping the last
            // eight characters leaves 00000042.
            String temp = "00000000" + AppSession.transTermCurrent;
            temp = temp.substring(temp.length() - 8, temp.length());
            nameValuePairs.add(new BasicNameValuePair("temcurrent", temp));
        } else {
            nameValuePairs.add(new BasicNameValuePair("temcurrent",
                    CommonUtil.createUuid()));
        }

        nameValuePairs.add(new BasicNameValuePair("imei", AppSession.imei));
        nameValuePairs
                .add(new BasicNameValuePair("apptype", AppSession.appType + ""));
        JSONObject jsonResult;


        StringBuffer buffer = new StringBuffer();
        for (NameValuePair nameValuePair : nameValuePairs) {
            // 参数值可能包含密码和密钥，日志中只记录参数名
            buffer.append(nameValuePair.getName() + "=***&");
        }
        LogUtil.d(logTag, URL + buffer.toString());


        try {
            // 设置请求和传输超时时间
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpClient httpClient = HttpClientFactory.getHttpClient();
            // Long requests wait 121000 ms to connect and others 60000 ms; the read timeout is
            // 121000 ms either way. These values are set on the client object returned by the
            // factory, not on this request.
            if (islong) {
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT, 120 * 1000
                                + 1000);
            } else {
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
            }
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 120 * 1000 + 1000);
            HttpResponse response = httpClient.execute(httpPost);
            // Any status other than 200 aborts the request to release the connection. The
            // ClientProtocolException thrown here is an IOException, so the catch below turns it
            // into a plain IOException.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                httpPost.abort();
                throw new ClientProtocolException();
            }
            String str = EntityUtils.toString(response.getEntity());
            jsonResult = new JSONObject(str);
            // 应答数据可能包含卡号，日志中只记录应答状态
            LogUtil.d(logTag, "JSON" + jsonResult.optJSONObject("status"));

            // 本地业务回响解析，封装错误
            return parseStatus(jsonResult);
        } catch (Exception e) {
            // Each failure is rethrown as a new exception of its kind. IOExceptions lose their
            // message, BusinessException keeps its message and code, JSONException keeps its text,
            // and anything else becomes a ClientProtocolException.
            e.printStackTrace();
            if (e instanceof IOException) {
                throw new IOException();
            } else if (e instanceof BusinessException) {
                throw new BusinessException
                        (((BusinessException) e).getExceptionMsg(), ((BusinessException) e).getExceptionCode());
            } else if (e instanceof JSONException) {
                throw new JSONException(e.getLocalizedMessage());
            } else {
                throw new ClientProtocolException();
            }
        }
    }

    /**
     * Requires a status object in the reply; getJSONObject throws JSONException if it is absent.
     * Missing code or msg fields default to empty strings, so an empty code counts as a failure.
     */
    public static JSONObject parseStatus(JSONObject jsonResult) throws JSONException, BusinessException {
        JSONObject statusJson = jsonResult.getJSONObject("status");
        String code = "";
        String msg = "";
        if (statusJson.has("code"))
            code = statusJson.getString("code");
        if (statusJson.has("msg"))
            msg = statusJson.getString("msg");
        // Recorded on every reply, success or not, so AppSession holds the status of the last
        // parsed reply.
        AppSession.errorCode = code;
        AppSession.errorMsg = msg;
        // On success the data object is returned, or null when the reply has none, so callers must
        // allow for null.
        if (code.equals("C00000")) {
            JSONObject dataJson = null;
            if (jsonResult.has("data"))
                dataJson = jsonResult.getJSONObject("data");
            return dataJson;
        } else {
            LogUtil.d(logTag, "错误"
                    + msg);
            if (jsonResult.has("data")) {
                JSONObject dataJson = jsonResult.getJSONObject("data");
                // arpc is cleared to empty when absent so that a value from an earlier reply is
                // not reused. batchno and billno are overwritten only when present.
                if (dataJson.has("arpc"))
                    AppSession.param.arpc = dataJson.getString("arpc");
                else
                    AppSession.param.arpc = "";
                if (dataJson.has("batchno"))
                    AppSession.param.trade.batchno = dataJson
                            .getString("batchno");
                if (dataJson.has("billno"))
                    AppSession.param.trade.billno = dataJson
                            .getString("billno");

            }
            // The exception carries the server message first and the code second.
            throw new BusinessException(msg, code);
        }
    }

    /**
     * 判断是否has网络（true：有网络 false：没有网络）
     *
     * @param context
     * @return
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isConnected()) {
                // A connected NetworkInfo is also checked for the CONNECTED state. A missing
                // service or no active network returns false.
                if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Unlike postRequest, this adds no session fields and lets exceptions from the client and from
     * JSON parsing pass through unchanged. Timeouts of 120000 ms are set on the request's own
     * params.
     */
    public static JSONObject upload(String url, Map<String, String> textParams,
                                    Map<String, FileBody> fileparams) throws ClientProtocolException, IOException, JSONException, BusinessException {


        HttpPost posturl = new HttpPost(url);
        MultipartEntity data = new MultipartEntity();
        for (Entry<String, String> entry : textParams.entrySet()) {


            LogUtil.d("httputil", entry.getKey() + ":" + entry.getValue());
            // Each text value is added as a UTF-8 string part. The concatenation turns a null
            // value into the text null.
            StringBody stringBody = new StringBody(entry.getValue() + "",
                    Charset.forName("utf-8"));
            data.addPart(entry.getKey(), stringBody);
        }
        for (Entry<String, FileBody> file : fileparams.entrySet()) {
            data.addPart(file.getKey(), file.getValue());
        }

        posturl.setEntity(data);

        posturl.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
        posturl.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                120000);
        LogUtil.d("", "post url:" + url);

        HttpClient client = HttpClientFactory.getHttpClient();

        HttpResponse response = client.execute(posturl);


        // A non-200 reply aborts the request and throws BusinessException with the HTTP status as
        // its code; for example, 500 becomes code "500".
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String str = EntityUtils.toString(response.getEntity());
            System.err.println("JSON返回:" + str);
            LogUtil.i(logTag, "JSON"
                    + str);
            JSONObject jsonResult = new JSONObject(str);
            // 本地业务回响解析，封装错误
            return parseStatus(jsonResult);
        } else {
            posturl.abort();
            throw new BusinessException("服务器请求失败", String.valueOf((response
                    .getStatusLine().getStatusCode())));
        }
    }
}
