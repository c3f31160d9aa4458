/*
 * Runs a cashier screen started by another app with action cn.brisatix.upay.CASHIER and extras
 * such as storeId, appId, sign, amount, category and payMethod. handleIntent reads the extras,
 * validateParams checks them and the network, and dispatchCategory routes a checkout to
 * parseCheckoutIntent or a revoke to dispatchRevoke. Those start an Alipay, WeChat or MPOS
 * activity for a result, or run QrCodeTask against PayApi when a QR code is to be printed.
 * Outcomes are rebroadcast with action com.brisatix.shouqianba inside this package before the
 * activity finishes. Error paths show a dialog, broadcast state 0 and finish two seconds later.
 */
package cn.brisatix.upay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.db.SyncService;
import cn.brisatix.upay.dialog.UpayAlertDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.AppLogger;
import cn.brisatix.upay.util.CommonUtils;

public class MainActivity extends ThemedActivity implements View.OnClickListener {

    /**
     * Shared store loaded by UpayTask. Its brisatix credentials, not appId and appKey below, are
     * what QrCodeTask sends to PayApi, and it is passed as arg_store to every child activity.
     */
    private Store store;
    private String appId;
    /**
     * Taken from the sign extra and only checked for emptiness here.
     */
    private String appKey;
    /**
     * Set from the amount extra in handleIntent (default 0) and again in parseCheckoutIntent
     * (default -1), then forwarded unchanged to child activities and PayApi.
     */
    private long amount;
    private String linkOrderId;

    private UpayAlertDialog errorDialog;

    private View mainView;
    private TextView amountView;
    private LinearLayout loadingView;

    /**
     * operatorId and remark keep this placeholder text unless the intent supplies operId or
     * remark.
     */
    private String operatorId = "无";
    private String subject;
    /**
     * Currency code passed to the MPOS activity; parseCheckoutIntent resets it to this default
     * when curType is absent.
     */
    private String curType = "156";

    private String remark = "无";

    /**
     * True once the caller chose the payment route itself (payMethod on checkout, or any revoke).
     * In that case resultCode 5 in onActivityResult reports error code 60000 and closes, instead
     * of leaving the main screen open.
     */
    private boolean paying = false;

    private String storeId;

    /**
     * When true, Alipay and WeChat checkouts fetch a QR code through QrCodeTask instead of opening
     * their payment activity.
     */
    private boolean printQrcode = false;

    private String notifyUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // padLayout and resourceHelper come from ThemedActivity. Resources are looked up by name,
        // so layouts and ids must exist under these exact names.
        setContentView(resourceHelper.getLayout(padLayout ? "upay_activity_main" : "upay_activity_main_phone"));
        initViews();
        // Views must be bound before handleIntent, because it writes the amount into amountView
        // and may hide mainView.
        handleIntent();
        // SyncService is started on every creation, whatever the intent turns out to be.
        startService(new Intent(this, SyncService.class));
    }

    private void initViews() {
        loadingView = (LinearLayout) findViewById(resourceHelper.getId("llProgress"));
        amountView = (TextView) findViewById(resourceHelper.getId("etAmount"));
        mainView = findViewById(resourceHelper.getId("mainView"));
        findViewById(resourceHelper.getId("checkoutMpos")).setOnClickListener(this);
        findViewById(resourceHelper.getId("checkoutMobile")).setOnClickListener(this);
        findViewById(resourceHelper.getId("checkoutWeChat")).setOnClickListener(this);
        findViewById(resourceHelper.getId("checkoutWeChat")).setEnabled(true);
        findViewById(resourceHelper.getId("imgWeChat")).setEnabled(true);
        findViewById(resourceHelper.getId("tvNotice")).setSelected(true);
        ImageView loadingImg = (ImageView) findViewById(resourceHelper.getId("imgLoading"));
        // The inherited animation runs inside loadingView, which QrCodeTask shows and hides.
        startLoadingAnimation(loadingImg);
        findViewById(resourceHelper.getId("settings")).setOnClickListener(this);
        findViewById(resourceHelper.getId("queryAmount")).setOnClickListener(this);
        findViewById(resourceHelper.getId("btnFinish")).setOnClickListener(this);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // A null intent leaves the screen shown with no checks at all.
        if (null != intent) {
            if ("cn.brisatix.upay.CASHIER".equals(intent.getAction())) {
                // UpayTask's store must already be loaded; without it no extra is read.
                if (null == UpayTask.getInstance(this).store) {
                    showError("验证失败，请检查app_id,app_key,store_id是否正确");
                    return;
                }
                store = UpayTask.getInstance(this).store;
                // Each missing required extra stops parsing with an error. The return matters
                // because showError only schedules finish two seconds later, so the method would
                // otherwise keep running.
                if (intent.hasExtra("storeId")) {
                    storeId = intent.getStringExtra("storeId");
                } else {
                    showError("缺少storeId");
                    return;
                }
                if (intent.hasExtra("appId")) {
                    appId = intent.getStringExtra("appId");
                } else {
                    showError("缺少appId");
                    return;
                }

                if (intent.hasExtra("sign")) {
                    appKey = intent.getStringExtra("sign");
                } else {
                    showError("缺少appKey");
                    return;
                }

                // linkOrderId is optional here but required later by a checkout in
                // dispatchCategory.
                if (intent.hasExtra("linkOrderId")) {
                    linkOrderId = intent.getStringExtra("linkOrderId");
                }

                // An amount extra that is present but not a long yields 0 from getLongExtra.
                if (intent.hasExtra("amount")) {
                    amount = intent.getLongExtra("amount", 0);
                    amountView.setText(CommonUtils.centToString(amount));
                } else {
                    showError("缺少mAmount");
                    return;
                }

                // The category is parsed here only to reject bad values early and to hide the
                // screen for a revoke; routing happens in dispatchCategory. valueOf throws for an
                // unknown name, and for a null string, and the catch of Exception turns both into
                // an error.
                if (intent.hasExtra("category")) {
                    String category = intent.getStringExtra("category");
                    try {
                        MsgInfo.Category parsedCategory = MsgInfo.Category.valueOf(category);
                        switch (parsedCategory) {
                            case revoke:
                                hideMainView();
                                break;
                            case checkout:
                                break;
                            case query:
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        showError("参数错误:ARG_CATEGORY");
                        return;
                    }
                }

                // Reached only if every required extra was present. A missing category is not
                // rejected until dispatchCategory.
                validateParams();
            } else {
                hideMainView();
                showError("非法启动...");
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported. An extra that was present but
     * empty passes handleIntent and fails here.
     */
    private void validateParams() {
        if (TextUtils.isEmpty(storeId)) {
            showError("storeId不能为空");
        } else if (TextUtils.isEmpty(appId)) {
            showError("appId不能为空");
        } else if (TextUtils.isEmpty(appKey)) {
            showError("sign不能为空");
        } else if (!CommonUtils.isNetworkConnected(this)) {
            showError("网络未连接");
        } else {
            dispatchCategory();
        }
    }

    /**
     * The category already parsed in handleIntent, so for the same intent the catch is not
     * expected to fire. query and any other category fall to default and leave the main screen
     * shown for manual use.
     */
    private void dispatchCategory() {
        Intent intent = getIntent();
        if (intent.hasExtra("category")) {
            String category = intent.getStringExtra("category");
            try {
                MsgInfo.Category parsedCategory = MsgInfo.Category.valueOf(category);
                switch (parsedCategory) {
                    case checkout:
                        // A checkout needs linkOrderId, which handleIntent treated as optional.
                        if (!TextUtils.isEmpty(linkOrderId)) {
                            parseCheckoutIntent(intent);
                        } else {
                            showError("缺少ARG_LINK_ORDER_ID");
                        }
                        break;
                    case revoke:
                        dispatchRevoke(intent);
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                showError("参数错误");
            }
        } else {
            showError("未设置cateGory参数");
        }
    }

    /**
     * Reads checkout extras in order. operId and amount are required and the rest fall back to
     * defaults. Only when payMethod is present does the screen hide and a payment start on its
     * own; otherwise the user picks a method from the buttons.
     */
    private void parseCheckoutIntent(Intent intent) {
        if (intent.hasExtra("operId")) {
            operatorId = intent.getStringExtra("operId");
        } else {
            showError("未设置operator参数");
            return;
        }

        if (intent.hasExtra("remark")) {
            remark = intent.getStringExtra("remark");
        }

        if (intent.hasExtra("amount")) {
            // The default -1 applies only when the extra exists but is not a long, since absence
            // is handled below.
            amount = intent.getLongExtra("amount", -1);
            amountView.setText(CommonUtils.centToString(amount));
        } else {
            showError("未设置amount参数");
            return;
        }
        // curType is set on every call, so a missing extra never keeps a previous value.
        if (intent.hasExtra("curType")) {
            curType = intent.getStringExtra("curType");
        } else {
            curType = "156";
        }
        if (intent.hasExtra("subject")) {
            subject = intent.getStringExtra("subject");
        } else {
            subject = "默认商品";
        }

        if (intent.hasExtra("notifyUrl")) {
            notifyUrl = intent.getStringExtra("notifyUrl");
        }

        //是否打印二维码
        if (intent.hasExtra("printQrcode")) {
            printQrcode = intent.getBooleanExtra("printQrcode", false);
        }

        // payMethod must be a PayMethod constant name such as UPAY_ALIPAY. An unknown name makes
        // valueOf throw IllegalArgumentException, which the catch in dispatchCategory turns into
        // the 参数错误 error.
        if (intent.hasExtra("payMethod")) {
            hideMainView();
            paying = true;
            String payMethodStr = intent.getStringExtra("payMethod");
            if (!TextUtils.isEmpty(payMethodStr)) {
                PayMethod payMethod = PayMethod.valueOf(payMethodStr);
                switch (payMethod) {
                    // The MPOS route ignores printQrcode.
                    case UPAY_FENVETIX:
                        startFenvetixCheckout();
                        break;
                    case UPAY_ALIPAY:
                        // With printQrcode, the order is created on the server and its QR data is
                        // broadcast back instead of a payment screen being shown.
                        if (printQrcode) {
                            startQrCodeTask(payMethod);
                        } else {
                            startAlipayCheckout();
                        }
                        break;
                    case UPAY_WEIXIN:
                        if (printQrcode) {
                            startQrCodeTask(payMethod);
                        } else {
                            startWechatCheckout();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Opens the MPOS activity in query mode. It is started without a request code, so its result
     * never reaches onActivityResult.
     */
    private void startFenvetixQuery() {
        AppLogger.e("E", "-------------fenvetixQuery----------------");
        Intent intent = new Intent(this, MposActivity.class);
        intent.putExtra("arg_store", store);
        intent.putExtra("amount", amount);
        intent.putExtra("curType", curType);
        intent.putExtra("category", MsgInfo.Category.query.name());
        startActivity(intent);
    }

    /**
     * When no MPOS MAC is saved, opens settings for request code 9 and returns false.
     * onActivityResult then retries startFenvetixCheckout or finishes.
     */
    private boolean hasMposMac() {
        String address = AppConfig.getMposMac(this);
        if (null == address || "".equals(address)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 9);
            return false;
        }
        return true;
    }

    private void startFenvetixCheckout() {
        AppLogger.e("E", "-------------fenvetixChecout----------------");

        if (!hasMposMac()) {
            return;
        }

        Intent intent = new Intent(this, MposActivity.class);
        intent.putExtra("arg_store", store);
        intent.putExtra("linkOrderId", linkOrderId);
        intent.putExtra("amount", amount);
        intent.putExtra("curType", curType);
        intent.putExtra("category", MsgInfo.Category.checkout.name());

        intent.putExtra("operId", operatorId);
        intent.putExtra("remark", remark);
        // Request code 1000. The screen is hidden even after a manual button tap, so nothing but
        // the MPOS activity is visible.
        startActivityForResult(intent, 1000);
        hideMainView();
    }

    private void startAlipayCheckout() {
        AppLogger.e("E", "-------------alipayChecout----------------");
        Intent intent = new Intent(this, AlipayActivity.class);
        intent.putExtra("arg_store", store);
        intent.putExtra("linkOrderId", linkOrderId);
        intent.putExtra("amount", amount);
        intent.putExtra("subject", subject);
        intent.putExtra("category", MsgInfo.Category.checkout.name());

        intent.putExtra("operId", operatorId);
        intent.putExtra("remark", remark);

        // Request code 2000. onActivityResult branches on the child's resultCode, not on this
        // code.
        startActivityForResult(intent, 2000);
    }

    /**
     * The task reads store, linkOrderId, amount, subject and notifyUrl from the activity when it
     * runs, so they must be set before execute.
     */
    private void startQrCodeTask(PayMethod payMethod) {
        QrCodeTask task = new QrCodeTask(payMethod);
        task.execute();
    }

    private void startWechatCheckout() {
        AppLogger.e("E", "-------------weChatCheckout----------------");
        Intent intent = new Intent(this, WechatActivity.class);
        intent.putExtra("arg_store", store);
        intent.putExtra("linkOrderId", linkOrderId);
        intent.putExtra("amount", amount);
        intent.putExtra("subject", subject);
        intent.putExtra("category", MsgInfo.Category.checkout.name());

        intent.putExtra("operId", operatorId);
        intent.putExtra("remark", remark);
        startActivityForResult(intent, 3000);
    }

    /**
     * Retargets the caller's own intent, so every extra it carried goes to AlipayActivity together
     * with amount and store. Its category is already revoke.
     */
    private void startAlipayRevoke(Intent intent) {
        AppLogger.e("E", "-------------alipayRevoke----------------");
        intent.setClass(this, AlipayActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("arg_store", store);
        startActivityForResult(intent, 2001);
    }

    private void startWechatRevoke(Intent intent) {
        AppLogger.e("E", "-------------alipayRevoke----------------");
        intent.setClass(this, WechatActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("arg_store", store);
        startActivityForResult(intent, 3001);
    }

    /**
     * amount is not put again here; the caller's amount extra travels with the retargeted intent,
     * and category is set explicitly.
     */
    private void startFenvetixRevoke(Intent intent) {
        AppLogger.e("E", "-------------fenvetixRevoke----------------");
        intent.setClass(this, MposActivity.class);
        intent.putExtra("arg_store", store);
        intent.putExtra("category", MsgInfo.Category.revoke.name());
        startActivityForResult(intent, 1001);
    }

    /**
     * Revoke payMethod values are the lowercase names alipay and wechat, not PayMethod constants.
     * Any other value, including an empty one, goes to the MPOS revoke.
     */
    private void dispatchRevoke(Intent intent) {
        paying = true;
        System.out.println("-------------toRevoke----------------");
        if (intent.hasExtra("payMethod")) {
            String payMethod = intent.getStringExtra("payMethod");
            if ("alipay".equals(payMethod)) {
                startAlipayRevoke(intent);
            } else if ("wechat".equals(payMethod)) {
                startWechatRevoke(intent);
            } else {
                startFenvetixRevoke(intent);
            }
        } else {
            showError("缺少参数PAY_METHOD");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == resourceHelper.getId("checkoutMpos")) {
            startFenvetixCheckout();
        } else if (id == resourceHelper.getId("checkoutMobile")) {
            startAlipayCheckout();
        } else if (id == resourceHelper.getId("checkoutWeChat")) {
            startWechatCheckout();
        } else if (id == resourceHelper.getId("settings")) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // The settings screen shows this name; an empty string is sent when no store was
            // loaded.
            String name = null == store ? "" : store.getStore_name();
            intent.putExtra("store_name", name);
            startActivity(intent);
        } else if (id == resourceHelper.getId("queryAmount")) {
            startFenvetixQuery();
        } else if (id == resourceHelper.getId("btnFinish")) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //2000+  支付宝
        //1000+  拉卡啦
        //3000+  微信
        if (requestCode == 9) {
            if (!TextUtils.isEmpty(AppConfig.getMposMac(this))) {
                startFenvetixCheckout();
            } else {
                finish();
            }
            return;
        }
        AppLogger.e("----onActivityResult----");
        String msg = "";
        // Codes 1-4, 6 and 7 forward the child's result intent as the final broadcast. 5 reports
        // 60000 only for an automatic payment, 8 closes without a broadcast, and any other code,
        // including RESULT_OK (-1) and RESULT_CANCELED (0), leaves the screen open.
        switch (resultCode) {
            case 1:
                msg = "支付宝:--撤销--返回数据";
                break;
            case 2:
                msg = "支付宝:--付款--返回数据";
                break;
            case 3:
                msg = "FENVETIX:--付款--返回数据";
                break;
            case 4:
                msg = "FENVETIX:--付款--返回数据";
                break;
            case 5:
                // For a manual payment the screen stays open so the user can try another method.
                if (paying) {
                    sendErrorBroadcast("60000");
                    finish();
                }
                return;
            case 6:
                msg = "微信:--撤销--返回数据";
                break;
            case 7:
                msg = "微信:--付款--返回数据";
                break;
            case 8:
                finish();
                return;
            default:
                return;
        }
        AppLogger.e("UpaySDK", msg);
        // The child's result extras are reused as the broadcast payload; only action and package
        // are replaced.
        data.setAction("com.brisatix.shouqianba");
        data.setPackage(getPackageName());
        sendBroadcast(data);
        finish();
    }

    /**
     * Makes the window transparent, so only dialogs and child screens show while an automatic flow
     * runs.
     */
    private void hideMainView() {
        mainView.setVisibility(View.INVISIBLE);
        getWindow().setBackgroundDrawableResource(resourceHelper.getColor("brisatix_upay_transparent"));
    }

    private void showError(String error) {
        showErrorAndFinish(error, "");
    }

    /**
     * The dialog stays up for two seconds before finish. Callers must return after this, because
     * the activity keeps running until then.
     */
    private void showErrorAndFinish(String error, String errorCode) {
        showErrorDialog(error);
        sendErrorBroadcast(errorCode);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000L);
    }

    /**
     * state 0 marks a failure. errCode is empty when sent from showError and 60000 when sent from
     * resultCode 5 of an automatic payment.
     */
    private void sendErrorBroadcast(String errorCode) {
        Intent intent = new Intent();
        intent.putExtra("state", 0);
        intent.putExtra("errCode", errorCode);
        intent.setAction("com.brisatix.shouqianba");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog first so it does not outlive the window.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Clears the reference so a later showErrorDialog starts fresh.
     */
    private void dismissDialog() {
        if (null != errorDialog) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    /**
     * Only one error dialog exists at a time; a second error replaces the first.
     */
    private void showErrorDialog(String msg) {
        dismissDialog();
        errorDialog = new UpayAlertDialog(this, resourceHelper.getDrawable("brisatix_icon_error"), msg);
        errorDialog.show();
    }

    /**
     * Builds the success broadcast for a QR code order from OrderResult. payMethod is set only for
     * pay_way WEIXIN or ALIPAY, the large and small picture URLs only for ALIPAY, and batchNo is
     * always empty.
     */
    private void sendOrderResultBroadcast(OrderResult result) {
        Intent intent = new Intent();
        intent.setAction("com.brisatix.shouqianba");
        intent.putExtra("orderId", result.getOrder_sn());
        intent.putExtra("amount", result.getTotal_fee());
        intent.putExtra("time", result.getCtime());
        intent.putExtra("state", result.getStatus());
        intent.putExtra("batchNo", "");

        if ("WEIXIN".equals(result.getPay_way())) {
            intent.putExtra("payMethod", PayMethod.UPAY_WEIXIN.name());
        }

        if ("ALIPAY".equals(result.getPay_way())) {
            intent.putExtra("payMethod", PayMethod.UPAY_ALIPAY.name());
            intent.putExtra("printQrcodeLarge", result.getBig_pic_url());
            intent.putExtra("printQrcodeSmall", result.getSmall_pic_url());
        }

        intent.putExtra("printQrcode", result.getQr_code());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Finishing here ends the whole QR flow.
        finish();
    }

    /**
     * 二维码任务
     */
    class QrCodeTask extends AsyncTask<String, Void, HttpResult> {

        private PayMethod payMethod;

        QrCodeTask(PayMethod payMethod) {
            this.payMethod = payMethod;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult result;
            switch (payMethod) {
                case UPAY_ALIPAY:
                    result = PayApi.getAlipayQrCode(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(),
                            linkOrderId, amount, subject, notifyUrl);
                    break;
                case UPAY_WEIXIN:
                    result = PayApi.getWeChatQrCode(store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(),
                            linkOrderId, amount, subject, notifyUrl);
                    break;
                default:
                    result = null;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            // On null the loading view stays visible beneath the error dialog until the activity
            // finishes.
            if (null == result) {
                showError("验证失败");
            } else {
                loadingView.setVisibility(View.GONE);
                // Only code 10000 is treated as success; its data payload is parsed into an
                // OrderResult and broadcast.
                if (result.getCode() == 10000) {
                    OrderResult order = OrderResult.parse(result.getData());
                    sendOrderResultBroadcast(order);
                } else {
                    String msg = result.getMsg();
                    // Falls back to the generic message when the server sends none.
                    if (TextUtils.isEmpty(msg)) {
                        msg = "验证失败";
                    }
                    showError(msg);
                }
            }

        }

    }
}
