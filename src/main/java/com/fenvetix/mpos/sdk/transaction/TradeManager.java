/*
 * Drives every card transaction of a Bluetooth card terminal through one shared singleton. The
 * public entry points validate input and store parameters in AppSession. Each then either starts a
 * TransactionThread at once or connects Bluetooth first, after which onStateChange routes the new
 * connection to the pending job. The worker runs the device status check, the activation and
 * firmware waits, the card swipe or IC read, PIN entry, the server request and second IC
 * processing, strictly in that order. Device listener callbacks store event codes and data buffers
 * in fields, which the worker reads right after each blocking device call returns. The int state
 * field is shared by every thread and also serves as a routing key, and results and errors reach
 * the host only through TradeCallback.
 */
package com.fenvetix.mpos.sdk.transaction;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dralero.cpmpos.MposController;
import com.dralero.cpmpos.MposListener;
import com.dralero.cpmpos.MposVersionInfo;
import com.dralero.exception.DeviceException;
import com.dralero.mpos.bluetooth.BluetoothService;
import com.dralero.mpos.bluetooth.BluetoothUtil;
import com.dralero.mpos.bluetooth.DiscoveredDevice;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;
import com.dralero.mpos.util.TlvUtil;
import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.model.UpdateInfo;
import com.fenvetix.mpos.sdk.connect.DeviceRequests;
import com.fenvetix.mpos.sdk.connect.HttpUtil;
import com.fenvetix.mpos.sdk.connect.TradeRequests;
import com.fenvetix.mpos.sdk.connect.UserInteract;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.CommonUtil;
import com.fenvetix.mpos.sdk.util.FileUtil;
import com.fenvetix.mpos.sdk.util.HashUtil;
import com.fenvetix.mpos.sdk.util.LocationUtil;
import com.fenvetix.mpos.sdk.util.PacketUtil;
import com.fenvetix.mpos.sdk.util.PhoneUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易管理类
 */
public class TradeManager implements MposListener, BluetoothUtil.ConnectionListener {
	/**
	 * Eager singleton whose private constructor keeps it the only instance; connectBluetooth
	 * passes it as the connection listener, so public calls, device callbacks and worker threads
	 * all share one set of fields. Besides the named constants, state also takes the unnamed
	 * values 8 (activation request done), 15 (print waiting for its connection) and 17
	 * (deactivation waiting for its connection), and onStateChange routes each of them.
	 */
	private static TradeManager instance = new TradeManager();
	/**空闲*/
	public static final int STATE_IDLE = 0;
	/**刷卡中*/
	public static final int STATE_SWIPER = 1;
	/**输密中*/
	public static final int STATE_PIN_INPUTE = 2;
	/**连接蓝牙中*/
	public static final int STATE_DEVICE_CONNECTING = 3;
	/**读IC卡中*/
	public static final int STATE_PBOC = 4;
	/**IC卡二次交易中*/
	public static final int STATE_SECOND_PBOC = 5;
	/**网络交易中*/
	public static final int STATE_NET_CONNECTING = 6;
	/**等待激活*/
	public static final int STATE_WAITFOR_ACTIVE = 7;
	/**交易成功*/
	public static final int STATE_SUCCESS = 9;
	/**升级成功*/
	public static final int STATE_UPDATE_SUCCESS = 10;
	/**等待升级*/
	public static final int STATE_WAITFOR_UPDATE = 11;
	/**认证成功*/
	public static final int STATE_AUTH_SUCCESS = 12;
	/**终端反激活成功*/
	public static final int STATE_DEACTIVE_SUCCESS = 13;
	/**终端激活成功*/
	public static final int STATE_ACTIVE_SUCCESS = 14;
	/**打印成功*/
	public static final int STATE_PRINT_SUCCESS = 16;
	/**设备状态参数检查*/
	public static final int STATE_DEVICE_CHECK = 18;
	/**等待固件升级*/
	public static final int STATE_WAITFOR_CHECK_UPDATE = 19;
	//当前设备类型
	private static int curDeviceType = 0;

	/**蓝牙不可用*/
	public static final String ERROR_BT_UNAVAILABLE = "15";
	/**参数错误*/
	public static final String ERROR_PARAM = "01";
	/**取消刷卡*/
	public static final String ERROR_SWIPER_CANCLE = "02";
	/**读IC卡失败*/
	public static final String ERROR_READICCARD_FAIL = "03";
	/**取消输密取消交易*/
	public static final String ERROR_PIN_CANCLE = "04";
	/**IC卡拒绝交易*/
	public static final String ERROR_ICCARD_REFUSE = "05";
	/**网络异常*/
	public static final String ERROR_NETWORK = "06";
	/**终端执行异常*/
	public static final String ERROR_TERMINAL_FAIL = "07";
	/**未认证或认证失败*/
	public static final String ERROR_AUTH_FAIL = "08";
	/**激活请求失败*/
	public static final String ERROR_ACTIVEREQUEST_FAIL = "09";
	/**升级失败*/
	public static final String ERROR_UPDATE_FAIL = "10";
	/**反激活失败*/
	public static final String ERROR_DEACTIVE_FAIL = "11";
	/**当前网络不可用*/
	public static final String ERROR_INTETNET_UNAVAILABLE = "12";
	/**取消激活*/
	public static final String ERROR_ACTIVE_CANCLE = "13";
	/**未知错误*/
	public static final String ERROR_OTHER = "14";

	/**消费*/
	public final int CONSUME = 1;
	/**消费撤销*/
	public final int CONSUMEREVOCATION = 2;
	/**余额查询*/
	public final int BALANCEINQUIRY = 3;
	/**预授权*/
	public final int PREAUTH = 4;
	/**预授权完成*/
	public final int PREAUTHDONE = 5;
	/**预授权撤销*/
	public final int PREAUTHCANCEL = 6;
	/**预授权完成撤销*/
	public final int PREAUTHDONECANCEL = 7;

	/**终端设备操作对象*/
	private static MposController mposDevice;
	/**
	 * Host receiver for every state change, result and error. Almost every path calls it without a
	 * null check, so it must be set before auth or any request; release clears it.
	 */
	TradeCallback callback;
	/**
	 * Connection watchdog started by connectBluetooth and print. Whoever observes the connection
	 * outcome cancels and nulls it, and its cancel also resets state to STATE_IDLE.
	 */
	TimeoutThread timeoutThread;

	/**
	 * Set only by auth; login, btDiscover, elecSignature, the network checks and the location
	 * lookups read it, so auth must have run first.
	 */
	Context context;
	/**
	 * Non-null while a transaction worker exists. The request methods only start work when it is
	 * null, and the worker nulls it itself on both success and failure.
	 */
	private TransactionThread transactionThread;
	/**
	 * Holds one of the transaction constants, or 0 when no transaction runs; confirmActivate uses
	 * 0 to tell a standalone activation from one a waiting transaction depends on.
	 */
	private int transType = 0;
	/**
	 * Six-byte amount buffer sent to the terminal, filled right-aligned from the amount string.
	 * resetState leaves it null, and startSwipe then allocates it, filling it with 0xFF for
	 * balance inquiry and pre-auth completion cancel.
	 */
	private byte[] amountBytes = null;
	/**
	 * These four event codes are written by the device listener callbacks during a blocking device
	 * call and read right after it returns; resetState zeroes them so a code from an earlier
	 * transaction is not read again.
	 */
	private int cardSwipeEvent = 0;
	private int pinEnterEvent = 0;
	private int pbocEvent = 0;
	private int secondPbocEvent = 0;
	/**
	 * Raw TLV and MAC bytes delivered together by onStartPbocReslut; readIcData joins their hex
	 * forms into req_icdata.
	 */
	private byte[] pbocResult = null;
	private byte[] cusMac = null;
	/**
	 * TLV from onSecondPbocReslut, parsed by handleSecondPboc once secondPBOC returns.
	 */
	private byte[] secondPbocResult = null;
	/**
	 * Terminal version info read by checkDeviceStatus, requestActivate or the print route;
	 * checkUpdateTerminal and printReceipt read it, so they rely on one of those reads having run.
	 */
	private MposVersionInfo mposVersion = null;
	/**
	 * Holds the app update fields from login and the terminal firmware fields from
	 * checkDeviceStatus; login replaces it with a fresh object every time.
	 */
	private UpdateInfo updateInfo = new UpdateInfo();

	/**
	 * Login credentials from auth; null is only accepted when AppSession.appType is 1, which skips
	 * the server login altogether.
	 */
	private AuthParam transParam;
	/**
	 * Shared progress code written by the public methods, the worker threads, the watchdog and the
	 * device callbacks; the polling loops in checkDeviceStatus and the routing in onStateChange
	 * both depend on its exact value.
	 */
	int state = STATE_IDLE;
	/**
	 * True after a successful login, or at once for appType 1 without parameters. Every request
	 * checks it, and server code U00010 on an appType 2 session clears it again.
	 */
	private boolean authorized = false;
	/**
	 * Cleared when an activation request, confirmation or deactivation fails; together with a
	 * cleared authorized flag it ends the activation wait in checkDeviceStatus with
	 * ERROR_AUTH_FAIL.
	 */
	private boolean sessionValid = true;
	/**
	 * Cleared by a failed download, a failed onUpdateResult or a failed checkUpdateTerminal; the
	 * firmware wait loops in checkDeviceStatus turn that into ERROR_UPDATE_FAIL.
	 */
	private boolean updateOk = true;
	/**
	 * Name handed to FileUtil.downFile for the firmware file; the returned path is kept in
	 * downloadedFilePath so release can delete the file.
	 */
	private String downloadFileName = "tuf";
	private String downloadUrl = "";
	private String downloadedFilePath;
	/**
	 * Bitmap passed to print; printReceipt only hands it on in the IC-card branch for hardware
	 * versions 19 and 21.
	 */
	private Bitmap signatureBitmap;
	/**
	 * Chinese display name of the current transaction. getSwipeType, startSwipe and printReceipt
	 * all branch on exact string matches with it, so a new transaction type needs its name added
	 * in each of them.
	 */
	private String transName;
	/**
	 * Last address used to connect. The watchdog looks it up among bonded devices, and
	 * terminalActivateConfirm and the delayed balance reconnect reuse it.
	 */
	private String btAddress;
	/**
	 * Set by cancleActive and polled by the activation wait loop; resetState clears it at the
	 * start of each transaction.
	 */
	private boolean activeCancelled;
	/**
	 * These three hold the deactivation parameters read by deactivateDevice, while the active*
	 * fields below hold the activation request parameters read by requestActivate.
	 */
	private String merchantName;
	private String branchName;
	private String mobile;
	private String activeMerchantName;
	private String activeBranchName;
	private String activeMobile;
	/**
	 * Server transaction code chosen by startSwipe from transType and packed into the extension
	 * bytes sent to the terminal; runTransaction and handleTransactionResult clear it.
	 */
	private String transCode;
	/**
	 * When true, a successful balance inquiry is also shown on the terminal screen through
	 * showMessage.
	 */
	private boolean showBalance = false;
	/**
	 * True only during the 2-second display pause in showMessage; a balanceInquiry call inside
	 * that window stops the connection and the worker, then delays its own reconnect by 1500 ms.
	 */
	private boolean balanceWaiting = false;

	//直连打印标识
	int printType = 0;

	//是否启动系统自动升级
	private boolean needUpdate = false;
	//终端固件强制升级标识
	private boolean forceUpdate = false;

	/**
	 * Private so the eagerly created instance stays the only one.
	 */
	private TradeManager() {
	}

	/**
	 * 获取交易管理类实例
	 * 
	 * @return
	 */
	public static TradeManager getInstance() {
		return instance;
	}

	/**
	 * 设置交易回调类
	 * 
	 * @param callback
	 */
	public void setCallback(TradeCallback callback) {
		// No null check here; with a null callback every later request throws instead of calling
		// back.
		this.callback = callback;
	}

	/**
	 * 设置是否自动升级终端固件！
	 * @param isNeed 默认false
	 */
	public void setUpdateStatus(boolean isNeed){
		// Chooses between the two firmware paths in checkDeviceStatus: true lets a server-flagged
		// version be installed through terminalUpdate, false makes the worker wait until the host
		// calls checkUpdateTerminal.
		this.needUpdate = isNeed;
	}
	/**
	 * 授权接口(异步接口)
	 * 
	 * @param context
	 * @param param
	 * @throws Exception
	 */
	public void auth(Context context, AuthParam param) throws Exception {
		LogUtil.d(getClass(), "授权"+context+param+AppSession.appType);
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		// A null parameter object is only allowed when appType is 1; any other missing input
		// clears authorized and reports ERROR_PARAM before the device or Bluetooth is touched.
		if (context == null || (param == null && AppSession.appType!=1)) {
			authorized = false;
			callback.onError(ERROR_PARAM, "传入参数不能为空");
			return;
		}
		this.context = context;
		this.transParam = param;
		// A new MposController is created on every auth call with this manager as its listener, so
		// all device callbacks land in the listener methods at the end of this class.
		mposDevice = new MposController(this.context, this);
		CommonUtil.context = this.context;
		LogUtil.setLevel(3);

		BluetoothUtil.getInstance().openBluetooth();
		// appType 1 without parameters counts as authorized without any server login.
		if(this.transParam == null && AppSession.appType==1){
			authorized = true;
		}
		// An already authorized session skips login and reports STATE_AUTH_SUCCESS at once, so
		// repeating auth only logs in again after release or a U00010 error has cleared the flag.
		if (!authorized) {
			login();
		} else {
			callback.stateChange(STATE_AUTH_SUCCESS);
		}
	}

	private void login() {
		if (!HttpUtil.isInternetAvailable(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		AppSession.imei = PhoneUtil.getPhoneId(context);
		AppSession.version = "V01.00";
		// The login request runs on its own thread; its outcome reaches the host only as
		// STATE_AUTH_SUCCESS or an onError call.
		new Thread() {
			@Override
			public void run() {
				try {
					// Marks the session as server-authenticated; the U00010 handling elsewhere
					// only applies when appType is 2.
					AppSession.appType = 2;
					updateInfo = new UpdateInfo();
					// Cleared before the request so that any failed login leaves the session
					// unauthorized.
					authorized = false;
					JSONObject loginInfo = UserInteract.LoginInteract(
							transParam.getAppId(), transParam.getAppKey(),
							transParam.getLklMposUserName(), transParam.getLklMposPwd());
					AppSession.user.userid = loginInfo.getString("userid");
					AppSession.user.sessid = loginInfo.getString("sessionid");
					if(loginInfo.has("appversion")){
						updateInfo.lastAppVersion = loginInfo.getString("appversion");
					}
					if(loginInfo.has("appupdateflag")){
						updateInfo.appupdateType = loginInfo.getString("appupdateflag");
					}
					if(loginInfo.has("url")){
						updateInfo.downUrl = loginInfo.getString("url");
					}
					if(loginInfo.has("merchantid")){
						AppSession.user.merchantid = loginInfo.getString("merchantid");
					}
					if(loginInfo.has("merchantname")){
						AppSession.user.merchantname = loginInfo.getString("merchantname");
					}
					//appupdateType为2表示必须更新
					if(updateInfo.lastAppVersion.equals("V01.00") || ! updateInfo.appupdateType.equals("2")){
						authorized = true;
						callback.stateChange(STATE_AUTH_SUCCESS);
					}else {
						if(updateInfo.appupdateType.equals("2")){
							callback.onError(ERROR_AUTH_FAIL, "认证失败,当前sdk版本必须更新！");
						}
					}
				} catch (ClientProtocolException e) {
					callback.onError(ERROR_NETWORK, "网络异常");
				} catch (IOException e) {
					callback.onError(ERROR_NETWORK, "网络异常");
				} catch (JSONException e) {
					LogUtil.d(getClass(),e.getLocalizedMessage()+"");
					callback.onError(ERROR_NETWORK, "网络异常");
				} catch (BusinessException e) {
					LogUtil.d(getClass(), "认证"+e.getExceptionMsg());
					callback.onError(ERROR_AUTH_FAIL, "认证失败！");
				}
			}
		}.start();
	}

	/**
	 * 消费接口(异步接口)
	 * 
	 * @param stdtrnscur
	 * @param stdtrnsamt
	 * @param orderid
	 * @param btAddress
	 * @throws Exception
	 */
	public void consume(String stdtrnscur, String stdtrnsamt, String orderid,
			String btAddress) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		// A busy manager makes the call throw rather than call back, so the host must catch;
		// missing authorization and bad parameters are reported through onError instead.
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		// resetState runs before the parameter checks, so a rejected call still clears the
		// previous trade data and leaves state idle.
		resetState();
		transType = CONSUME;
		if (TextUtils.isEmpty(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		// BluetoothService state 3 is treated as an open connection, and only then may btAddress
		// be empty.
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		// orderid is optional, but when given it must consist of digits only.
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}

		amountBytes = new byte[6];
		byte[] tempAmountBytes = HexUtil.hexStr2Bytes(stdtrnsamt);
		// At most six converted bytes fit the buffer, matching the 12-digit limit named in the
		// error text.
		if (tempAmountBytes.length > 6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		// With a worker still present the call ends after validation without any callback, leaving
		// state idle.
		if (transactionThread == null) {
			AppSession.param.stdtrnsamt = stdtrnsamt;
			AppSession.param.orderid = orderid;
			if(!TextUtils.isEmpty(stdtrnscur)){
				AppSession.param.trade.stdtrnscur = stdtrnscur;
			}
			// Right-aligns the converted bytes in the 6-byte buffer: with two converted bytes, i=0
			// writes index 4 and i=1 writes index 5, leaving indexes 0 to 3 zero.
			for (int i = 0; i < tempAmountBytes.length; i++) {
				amountBytes[6 - tempAmountBytes.length + i] = tempAmountBytes[i];
			}
			transName = "消费";
			// STATE_DEVICE_CONNECTING is also the only state in which the watchdog reports a
			// connection timeout.
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			// When already connected the worker starts now; otherwise onStateChange starts it once
			// the connection reaches state 3.
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}
	}

	/**
	 * 预授权接口(异步接口)
	 * 
	 * @param stdtrnscur
	 * @param stdtrnsamt
	 * @param orderid
	 * @param btAddress
	 * @throws Exception
	 */
	public void preAuth(String stdtrnscur, String stdtrnsamt, String orderid,
			String btAddress) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		resetState();
		// Same validation and start sequence as consume; only transType and transName differ, and
		// they later choose the server request, the swipe type and the receipt layout.
		transType = PREAUTH;
		if (TextUtils.isEmpty(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes = new byte[6];
		byte[] tempAmountBytes = HexUtil.hexStr2Bytes(stdtrnsamt);
		if (tempAmountBytes.length > 6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		if (transactionThread == null) {
			AppSession.param.stdtrnsamt = stdtrnsamt;// 交易金额
			AppSession.param.orderid = orderid;
			if(!TextUtils.isEmpty(stdtrnscur)){
				AppSession.param.trade.stdtrnscur = stdtrnscur;
			}
			for (int i = 0; i < tempAmountBytes.length; i++) {
				amountBytes[6 - tempAmountBytes.length + i] = tempAmountBytes[i];
			}
			transName = "预授权";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}

	}

	/**
	 * 预授权完成接口(异步接口)
	 * 
	 * @param stdtrnsamt
	 * @param stdauthid
	 * @param orderid
	 * @throws Exception
	 */
	public void preAuthDone(String stdtrnscur, String stdtrnsamt,
			String orderid,String stdauthid, String btAddress)
			throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		resetState();
		// Validation order differs from consume: the amount is converted before the order id is
		// checked, and stdauthid, when given, must be digits only.
		transType = PREAUTHDONE;
		if (TextUtils.isEmpty(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		if (!isNumeric(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes = new byte[6];
		byte[] tempAmountBytes = HexUtil.hexStr2Bytes(stdtrnsamt);
		if (tempAmountBytes.length > 6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!(stdauthid == null || stdauthid.equals(""))) {
			if (!isNumeric(stdauthid)) {
				callback.onError(ERROR_PARAM, "传入的凭证号格式错误！");
				return;
			}
		}
		if (transactionThread == null) {
			AppSession.param.stdtrnsamt = stdtrnsamt;
			AppSession.param.trade.stdauthid = stdauthid;//授权码(预授权凭证)
			AppSession.param.orderid = orderid;
			if(!TextUtils.isEmpty(stdtrnscur)){
				AppSession.param.trade.stdtrnscur = stdtrnscur;
			}
			for (int i = 0; i < tempAmountBytes.length; i++) {
				amountBytes[6 - tempAmountBytes.length + i] = tempAmountBytes[i];
			}
			transName = "预授权完成";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}
	}

	/**
	 * 预授权撤销接口(异步接口)
	 * 
	 * @param stdtrnsamt
	 * @param orderid
	 * @param btAddress
	 * @throws Exception
	 */
	public void preAuthCancle(String stdtrnscur, String stdtrnsamt,
			String orderid, String btAddress,String stdauthid) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		resetState();
		// Takes btAddress before stdauthid in its parameter list, unlike preAuthDone; stdauthid is
		// optional but numeric when present.
		transType = PREAUTHCANCEL;
		if (TextUtils.isEmpty(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		if (!(stdauthid == null || stdauthid.equals(""))) {
			if (!isNumeric(stdauthid)) {
				callback.onError(ERROR_PARAM, "传入的凭证号格式错误！");
				return;
			}
		}
		amountBytes = new byte[6];
		byte[] tempAmountBytes = HexUtil.hexStr2Bytes(stdtrnsamt);
		if (tempAmountBytes.length > 6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}

		if (transactionThread == null) {
			AppSession.param.stdtrnsamt = stdtrnsamt;
			AppSession.param.orderid = orderid;
			AppSession.param.trade.stdauthid = stdauthid;
			if(!TextUtils.isEmpty(stdtrnscur)){
				AppSession.param.trade.stdtrnscur = stdtrnscur;
			}
			for (int i = 0; i < tempAmountBytes.length; i++) {
				amountBytes[6 - tempAmountBytes.length + i] = tempAmountBytes[i];
			}
			transName = "预授权撤销";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}
	}

	/**
	 * 预授权完成撤销接口(异步接口)
	 * 
	 * @param orderid
	 * @param billno
	 * @param btAddress
	 * @throws Exception
	 */
	public void preAuthDoneCancel(String stdtrnscur, String orderid,
			String btAddress, String billno) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		resetState();
		// No amount is taken; amountBytes stays null until startSwipe allocates it and fills it
		// with 0xFF for this transaction.
		transType = PREAUTHDONECANCEL;
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		// billno is optional here, whereas consumeRevocation requires exactly six digits.
		if (!(billno == null || billno.equals(""))) {
			if (!isNumeric(billno)) {
				callback.onError(ERROR_PARAM, "传入的凭证号格式错误！");
				return;
			}
		}
		if (transactionThread == null) {
			AppSession.param.orderid = orderid;
			AppSession.param.trade.billno = billno;
			if(!TextUtils.isEmpty(stdtrnscur)){
				AppSession.param.trade.stdtrnscur = stdtrnscur;
			}
			transName = "预授权完成撤销";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}
	}

	/**
	 * 消费撤销接口(异步接口)
	 * 
	 * @param billno
	 * @param batchno
	 * @param stdtrnsamt
	 * @param orderid
	 * @param btAddress
	 * @param managerpwd
	 * @throws Exception
	 */
	public void consumeRevocation(String billno, String batchno,
			String stdtrnsamt, String orderid, String managerpwd,
			String btAddress) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType = CONSUMEREVOCATION;
		if (TextUtils.isEmpty(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		// billno and batchno are both required: null fails isNumeric and any length other than 6
		// is rejected, so 123456 passes while 12345 fails.
		if (!isNumeric(billno) || billno.length() != 6) {
			callback.onError(ERROR_PARAM, "传入的凭证号格式错误！");
			return;
		}
		if (!isNumeric(batchno) || batchno.length() != 6) {
			callback.onError(ERROR_PARAM, "传入的批次号格式错误！");
			return;
		}
		if (!isNumeric(stdtrnsamt)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes = new byte[6];
		byte[] tempAmountBytes = HexUtil.hexStr2Bytes(stdtrnsamt);
		if (tempAmountBytes.length > 6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}

		if (transactionThread == null) {
			for (int i = 0; i < tempAmountBytes.length; i++) {
				amountBytes[6 - tempAmountBytes.length + i] = tempAmountBytes[i];
			}
			AppSession.param.trade.batchno = batchno;
			AppSession.param.trade.billno = billno;
			AppSession.param.orderid = orderid;
			AppSession.param.stdtrnsamt = stdtrnsamt;
			// managerpwd is stored for the server request without any check.
			AppSession.param.managerpwd = managerpwd;
			transName = "消费撤销";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				connectBluetooth(btAddress);
			}
		}
	}

	/**
	 * 查询余额接口(异步接口)
	 * 
	 * @throws Exception
	 */
	public void balanceInquiry(String btAddress, String orderid)
			throws Exception {
		// Delegates with showAmt false, so the balance reaches the host only through the callback.
		balanceInquiry(btAddress, orderid, false);
	}

	public void balanceInquiry(String btAddress, String orderid,
			boolean showAmt) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		// A call during showMessage's 2-second pause stops the Bluetooth link and the current
		// worker first, so the new inquiry starts instead of throwing as busy.
		if (balanceWaiting) {// 停止交易
			if (BluetoothService.getInstance().getState() == 3) {
				BluetoothService.getInstance().stop();
			}
			state = STATE_IDLE;
			if (transactionThread != null) {
				transactionThread.cancel();
				transactionThread = null;
			}
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		// Unlike the other requests, the order id is checked before resetState runs.
		if (!(orderid == null || orderid.equals(""))) {
			if (!isNumeric(orderid)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		resetState();
		transType = BALANCEINQUIRY;
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		if (transactionThread == null) {
			AppSession.param.orderid = orderid;
			showBalance = showAmt;
			transName = "余额查询";
			state = STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			if (BluetoothService.getInstance().getState() == 3) {
				startTransactionThread();
			} else {
				this.btAddress = btAddress;
				// After such a forced stop the reconnect waits 1500 ms on a one-shot Timer, which
				// reads the stored address and cancels itself after calling connectBluetooth.
				if (balanceWaiting) {
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							connectBluetooth(TradeManager.this.btAddress);
							timer.cancel();
						}
					}, 1500);
				} else {
					connectBluetooth(btAddress);
				}
			}
		}
	}

	/**
	 * 设备终端反激活接口(异步接口)
	 * 
	 * @param merchantName
	 * @param branchName
	 * @param mobile
	 * @param btAddress
	 * @throws Exception
	 */
	public void deviceDeactive(String merchantName, String branchName,
			String mobile, String btAddress) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state != STATE_IDLE) {
			throw new Exception("交易中请稍后...");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		// At least one of merchant name, branch name and mobile number must be given.
		if (TextUtils.isEmpty(merchantName) && TextUtils.isEmpty(branchName)
				&& TextUtils.isEmpty(mobile)) {
			callback.onError(ERROR_PARAM, "商户名、网点名及负责人手机号不能全为空！");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}

		this.branchName = branchName;
		this.merchantName = merchantName;
		this.mobile = mobile;
		// Only BluetoothService state 0 triggers a connect; state 17 then makes onStateChange run
		// deactivateDevice once the link reaches 3, while every other state calls deactivateDevice
		// directly.
		if(BluetoothService.getInstance().getState() == 0){
			// 17: 连接蓝牙后执行反激活
			state = 17;
			this.btAddress = btAddress;
			connectBluetooth(btAddress);
		}else{
			deactivateDevice();
		}
	}

	private void connectBluetooth(String btAddress) {
		// The watchdog starts before the connect call, so a connection that never reports back
		// still ends with ERROR_BT_UNAVAILABLE while state is STATE_DEVICE_CONNECTING.
		startTimeout();
		BluetoothUtil.getInstance().connect(btAddress, instance, true);
	}

	public void btDiscover(int bluetooth_duration) throws Exception {
		// The duration must be positive; results arrive on the discovery listener, and only
		// non-null devices are forwarded to callback.onDeviceDiscovered, so a callback must be
		// set.
		if (bluetooth_duration <= 0) {
			throw new Exception("搜索时间必须大于0秒!");
		}
		BluetoothUtil.getInstance().discovery(context, bluetooth_duration,
				new BluetoothUtil.DiscoveryListener() {

					@Override
					public void onStopSearch() {
					}

					@Override
					public void onSearchDevice(DiscoveredDevice device) {
						if (device == null) {
							return;
						}
						callback.onDeviceDiscovered(device);
					}
				});
	}

	public void stopDiscover() {
		BluetoothUtil.getInstance().stopDiscovery();
	}

	private void startTransactionThread() {
		// Always creates a fresh worker; the request methods guard with transactionThread == null,
		// but onStateChange calls this on any connection outside the special states.
		transactionThread = new TransactionThread();
		transactionThread.start();
	}

	@Override
	public void onDisconnectMPOS() {

	}

	/**
	 * Clears per-transaction data and event codes and resets AppSession.param.trade in place, but
	 * leaves authorized, transName, btAddress, transCode and the session user untouched.
	 */
	private void resetState() {
		state = STATE_IDLE;
		transType = 0;
		amountBytes = null;
		cardSwipeEvent = 0;
		pinEnterEvent = 0;
		pbocEvent = 0;
		secondPbocEvent = 0;
		pbocResult = null;
		cusMac = null;
		secondPbocResult = null;
		mposVersion = null;
		sessionValid = true;
		updateOk = true;
		activeCancelled = false;
		AppSession.param.trade.reset();
	}

	private void checkDeviceStatus() throws Exception {
		JSONObject isActiveJson = null;
		// Version info is read first; the device type and the session's factory, firmware version,
		// SN and hardware fields all come from it before the server status query.
		mposVersion = mposDevice.getMPOSVerion();
		updateDeviceType(mposVersion);
		AppSession.param.factory_code = "CT";//厂商
		// model_name is only set for a model containing C821; other models keep whatever value was
		// stored before.
		if (mposVersion.getMPOSModel().contains("C821")){//型号
			AppSession.param.model_name = "01";
		}
		AppSession.param.software_version = mposVersion.getSoftwareVer();//固件版本号
		AppSession.param.termksn = mposVersion.getCMPOSSN();//终端SN
		AppSession.hardVersion = mposVersion.getHardWarever();//硬件版本
		// The server reply drives the rest of the check: bindstatus, the firmware version fields
		// and the updatecode that selects key and AID refreshes.
		isActiveJson = DeviceRequests.isDeviceActive();
		String bindstatus = isActiveJson.getString("bindstatus");//是否激活
		if(isActiveJson.has("termsn")){//SN号
			AppSession.param.trade.termSn  = isActiveJson.getString("termsn");
		}
		if(isActiveJson.has("software_version")){
			updateInfo.TermVersion = isActiveJson.getString("software_version");
		}
		if(isActiveJson.has("url")){
			updateInfo.TermDownUrl = isActiveJson.getString("url");
		}
		if(isActiveJson.has("updateflag")){
			updateInfo.TermUpdateType = isActiveJson.getString("updateflag");
		}
		if(isActiveJson.has("merchantid")){
			AppSession.user.merchantid = isActiveJson.getString("merchantid");
		}
		if(isActiveJson.has("merchantname")){
			AppSession.user.merchantname = isActiveJson.getString("merchantname");
		}
		String updateTags = "";
		if(isActiveJson.has("updatecode")){
			updateTags = isActiveJson.getString("updatecode");
		}
		// bindstatus 1 means active, 0 aborts as unbound, and any other value falls through to the
		// activation wait.
		boolean active = false;
		if(bindstatus.equals("1")){
			active = true;
		}
		if(bindstatus.equals("0")){
			throw new BusinessException("设备未绑定！", ERROR_ACTIVEREQUEST_FAIL);
		}
		//设备激活
		if(!active){
			state = STATE_WAITFOR_ACTIVE;
			callback.stateChange(STATE_WAITFOR_ACTIVE);
			// Holds this object's monitor while polling every 200 ms until confirmActivate sets
			// STATE_ACTIVE_SUCCESS. Meanwhile the host drives terminalActivateRequest and
			// terminalActivateConfirm; cancleActive, or a lost session together with cleared
			// authorization, ends the wait with an exception, and success adds a 500 ms pause.
			synchronized (this) {
				while (state != STATE_ACTIVE_SUCCESS) {
					if (activeCancelled) {
						Thread.sleep(500);
						throw new BusinessException("设备激活被取消！", ERROR_ACTIVE_CANCLE);
					}
					if (!sessionValid && !authorized) {
						throw new BusinessException("认证超时，请重新认证!", ERROR_AUTH_FAIL);
					}
					Thread.sleep(200);
				}
				if (state == STATE_ACTIVE_SUCCESS) {
					Thread.sleep(500);
				}
			}
		}else if(updateTags.equals("01")){//密钥更新
			updateKeys();
		}else if(updateTags.equals("02")){//AID更新
			updateAids();
		}else if(updateTags.equals("04")){//密钥AID同时更新
			updateKeys();
			updateAids();
		}

		// Reset on every check so terminalUpdate only downloads a URL chosen during this check.
		downloadUrl = null;
		if(needUpdate){
			// Auto update applies only when the server names a version that differs from the
			// terminal firmware and its update flag is 2; the worker then waits for onUpdateResult
			// to set STATE_UPDATE_SUCCESS after the host calls terminalUpdate.
			if(!TextUtils.isEmpty(updateInfo.TermVersion) && !mposVersion.getSoftwareVer().equals(updateInfo.TermVersion) && "2".equals(updateInfo.TermUpdateType)){
				downloadUrl = updateInfo.TermDownUrl;
				state = STATE_WAITFOR_UPDATE;
				callback.stateChange(STATE_WAITFOR_UPDATE);
				synchronized (this) {
					while (state != STATE_UPDATE_SUCCESS) {
						// A failed update aborts only while authorized; otherwise the loop keeps
						// waiting for STATE_UPDATE_SUCCESS.
						if (!updateOk  && authorized) {
							throw new BusinessException("终端固件升级失败！", ERROR_UPDATE_FAIL);
						}
						Thread.sleep(500);
					}

				}
			}
		}else{
			// This loop ends only when state becomes STATE_UPDATE_SUCCESS, which
			// checkUpdateTerminal sets directly when no update is due or on failure, and
			// onUpdateResult sets after a completed update.
			state = STATE_WAITFOR_CHECK_UPDATE;
			callback.stateChange(STATE_WAITFOR_CHECK_UPDATE);
			synchronized (this) {
				while (state != STATE_UPDATE_SUCCESS) {
					LogUtil.d("manager", "升级");

					if (!updateOk && authorized) {
						LogUtil.d("manager", "升级失败");
						throw new BusinessException("终端固件升级失败！", ERROR_UPDATE_FAIL);
					}
					Thread.sleep(500);
				}

			}
			// Checked again after the loop because checkUpdateTerminal also sets
			// STATE_UPDATE_SUCCESS when the update failed.
			if (!updateOk) {
				throw new BusinessException("终端固件升级失败！", ERROR_UPDATE_FAIL);
			}
			// A forced update ends this transaction even when it succeeded: the flag is cleared
			// and ERROR_UPDATE_FAIL asks for the trade to be repeated.
			if(this.forceUpdate){
				forceUpdate = false;
				throw new BusinessException("请在终端完成固件升级操作，重新交易", ERROR_UPDATE_FAIL);
			}
		}
	}

	private void updateKeys() throws Exception {
		JSONObject keyUpdateInfo = TradeRequests.keyUpdateInteract();
		byte[] ca;
		// Without keydata the keys stay untouched; otherwise updateCA runs once with mode 1 and
		// null, then with mode 2 for each '|'-separated hex entry, so A|B gives two mode-2 calls,
		// and the first false aborts with ERROR_UPDATE_FAIL.
		if(keyUpdateInfo.has("keydata")){
			String keydata = keyUpdateInfo.getString("keydata");
			String[] arrKeyData = keydata.split("\\|");
			mposDevice.updateCA(1, null);
			for (int i = 0; i < arrKeyData.length; i++) {
				ca = HexUtil.hexStr2Bytes(arrKeyData[i]);
				boolean calop = mposDevice.updateCA(2,ca);
				if (!calop) {
					throw new BusinessException("公钥更新失败！", ERROR_UPDATE_FAIL);
				}
			}
		}
	}

	private void updateAids() throws Exception {
		JSONObject aidUpdateInfo = TradeRequests.aidUpdateInteract();
		byte[] aid;
		// Same pattern as updateKeys, using paramdata and updateAID.
		if(aidUpdateInfo.has("paramdata")){
			String paramdata = aidUpdateInfo.getString("paramdata");
			String[] arraiddata = paramdata.split("\\|");
			mposDevice.updateAID(1, null);
			for (int i = 0; i < arraiddata.length; i++) {
				aid = HexUtil.hexStr2Bytes(arraiddata[i]);
				boolean aidop = mposDevice.updateAID(2, aid);
				if (!aidop) {
					throw new BusinessException("AID更新失败！", ERROR_UPDATE_FAIL);
				}
			}
		}
	}

	/**
	 * 终端固件升级
	 */
	public void terminalUpdate(){
		// Acts only while checkDeviceStatus waits in STATE_WAITFOR_UPDATE; download and install
		// run on a new thread, and any failure just clears updateOk, which the wait loop turns
		// into an exception.
		if(state != STATE_WAITFOR_UPDATE) return;
		new Thread() {
			public void run() {
				try {
					downloadedFilePath = FileUtil.downFile(downloadUrl, downloadFileName);
					File updatefile = new File(downloadedFilePath);
					if (updatefile.exists()) {
						// Success is not signalled here; the device reports its progress through
						// onUpdateResult.
						mposDevice.updateApp(updatefile);
					} else {
						updateOk = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateOk = false;
				}
			}
		}.start();
	}
	public void checkUpdateTerminal(String termVersion,File updateFile){
		String newVersionPrefix = "";
		String currentVersionPrefix = "";
		System.out.println("升级判断");
		// Only versions that both contain an underscore are compared; otherwise the check reports
		// no update by setting STATE_UPDATE_SUCCESS.
		if(termVersion.contains("_") && mposVersion.getSoftwareVer().contains("_")){
			newVersionPrefix = termVersion.split("_")[0];
			currentVersionPrefix = mposVersion.getSoftwareVer().split("_")[0];

			// Updates only when the text before the first underscore matches and the new version
			// sorts after the current one as a string: AB_0102 against AB_0101 updates, AB_0102
			// against CD_0101 does not.
			if(termVersion.compareTo(mposVersion.getSoftwareVer()) > 0 && newVersionPrefix.equals(currentVersionPrefix)){
				// forceUpdate makes checkDeviceStatus abort the running transaction once the
				// update has completed.
				forceUpdate = true;
				state = STATE_WAITFOR_UPDATE;
				this.callback.stateChange(STATE_WAITFOR_UPDATE);
				try {
					if (!updateFile.exists()) {
						updateOk = false;
						throw new BusinessException("文件不存在，终端固件升级失败！", ERROR_UPDATE_FAIL);
					}
					mposDevice.updateApp(updateFile);
				} catch (Exception e) {
					e.printStackTrace();
					updateOk = false;
					forceUpdate = false;
					this.state = STATE_UPDATE_SUCCESS;
					try {
						throw new BusinessException("终端固件升级失败！", ERROR_UPDATE_FAIL);
					} catch (BusinessException e1) {
						e1.printStackTrace();
					}
				}
			}else{
				// Same prefix but not newer: no update, and the wait loop is released at once.
				this.state = STATE_UPDATE_SUCCESS;
				forceUpdate = false;
				System.out.println("判断不用升级");
			}
		}else {
			this.state = STATE_UPDATE_SUCCESS;
			forceUpdate = false;
		}
	}

	private void inputPin() throws Exception {
		state = STATE_PIN_INPUTE;
		callback.stateChange(STATE_PIN_INPUTE);
		// Blocks until PIN entry ends; pinEnterEvent is read afterwards, so onPinEnterDetected or
		// onTimeout must have set it during the call, and the encrypted PIN arrives through
		// onInputPinCompleted.
		mposDevice.startInputPIN_DUKPT(null, 60, 6, 6);
		// Event 2 means cancelled and 3 timed out, the latter written by onTimeout for timer 2;
		// any other value lets the transaction continue.
		if (pinEnterEvent == 2) {
			throw new BusinessException("取消输密，交易取消!", ERROR_PIN_CANCLE);
		}
		if (pinEnterEvent == 3) {
			throw new BusinessException("输密超时!", ERROR_PIN_CANCLE);
		}

	}

	private void runTransaction() throws Exception {
		callback.stateChange(STATE_NET_CONNECTING);
		JSONObject jsonObj;
		try {
			// Each type calls its own server request; every type except balance inquiry shares
			// handleTransactionResult.
			switch (transType) {
			case CONSUME:
				jsonObj = TradeRequests.consumeInteract();
				handleTransactionResult(jsonObj);
				break;
			case CONSUMEREVOCATION:
				jsonObj = TradeRequests.revocationInteract();
				handleTransactionResult(jsonObj);
				break;
			case BALANCEINQUIRY:
				jsonObj = TradeRequests.balanceInquiryInteract();
				transCode = "";
				String transTime = "";
				if (jsonObj.has("tradetime")) {
					transTime = jsonObj.getString("tradetime");
				}
				String maskPan = jsonObj.getString("stdpriacc");
				String balance = jsonObj.getString("balance");
				if (jsonObj.has("batchno")) {
					AppSession.param.trade.batchno = jsonObj
							.getString("batchno");
				}
				if (jsonObj.has("billno")) {
					AppSession.param.trade.billno = jsonObj.getString("billno");
				}
				String balanceAvaliable = "";
				if (jsonObj.has("carddateout")) {
					balanceAvaliable = jsonObj.getString("carddateout");
				}

				// Balance text: a D anywhere adds a minus sign, the first character is dropped and
				// the rest is read as cents, so C000000012345 gives 123.45 and D000000000005 gives
				// -0.05.
				String realbalance = "";
				if (balance.contains("D")) {
					realbalance += "-";
				}
				balance = balance.substring(1);
				long balanceValue = Long.valueOf(balance).longValue();
				String balanceText = "" + balanceValue;
				if (balanceText.length() < 3) {
					if (balanceText.length() == 1) {
						balanceText = "0.0" + balanceText;
					}
					if (balanceText.length() == 2) {
						balanceText = "0." + balanceText;
					}
				} else {
					balanceText = balanceText.substring(0, balanceText.length() - 2) + "."
							+ balanceText.substring(balanceText.length() - 2);
				}
				realbalance += balanceText;
				// A zero balance always becomes 0.00, dropping any sign.
				if (balanceValue == 0) {
					realbalance = "0.00";
				}
				AppSession.param.arpc = jsonObj.has("arpc") ? jsonObj.getString("arpc") : "";
				// Second IC processing runs before success is reported, so a card refusal still
				// fails the inquiry.
				handleSecondPboc(false);
				this.callback.stateChange(TradeManager.STATE_SUCCESS);
				this.callback.onBalanceInquirySuccess(maskPan, realbalance,
						transTime, balanceAvaliable);
				// showMessage keeps this worker busy for 2 s after the result callback has already
				// run.
				if (showBalance) {
					showMessage("当前余额：", realbalance + "元");
				}

				break;
			case PREAUTH:
				jsonObj = TradeRequests.preAuthInteract();
				handleTransactionResult(jsonObj);
				break;
			case PREAUTHDONE:
				jsonObj = TradeRequests.preAuthDoneInteract();
				handleTransactionResult(jsonObj);
				break;

			case PREAUTHCANCEL:
				jsonObj = TradeRequests.preAuthCancleInteract();
				handleTransactionResult(jsonObj);
				break;

			case PREAUTHDONECANCEL:
				jsonObj = TradeRequests.preAuthDoneCancleInteract();
				handleTransactionResult(jsonObj);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// On a BusinessException whose code contains P or T the card still gets second
			// processing, which does nothing unless the IC path set 051 and arpc is non-empty; the
			// original exception is then rethrown.
			if (e instanceof BusinessException) {
				String code = ((BusinessException) e).getExceptionCode();
				if (code.contains("P") || code.contains("T")) {
					handleSecondPboc(true);
				}
			}
			throw e;
		}
	}

	private void showMessage(String label, String showString) throws Exception {
		// Centers text on a 20-byte line using the default charset's byte count: 12.34元 is 5 + 3 =
		// 8 bytes in UTF-8, giving (20 - 8) / 2 = 6.
		int removeSpaceCount = (20 - showString.getBytes().length) / 2;
		mposDevice.terminalShow((byte) 0x00, label, removeSpaceCount,
				showString, 0, "", 60);
		try {
			// The 2 s sleep holds this object's monitor and keeps balanceWaiting true, the window
			// that balanceInquiry checks to cut the display short.
			synchronized (this) {
				balanceWaiting = true;
				Thread.sleep(2000);
				balanceWaiting = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void handleTransactionResult(JSONObject jsonObj) throws Exception {
		transCode = "";
		TransactionRecord trade = new TransactionRecord();
		if (jsonObj.has("tradetime")) {
			trade.transTime = jsonObj.getString("tradetime");
		}
		//消费金额
		String stdtrnsamt = jsonObj.getString("stdtrnsamt");
		// 处理消费金额
		long amountValue = Long.valueOf(stdtrnsamt).longValue();
		// Converts cents to yuan text: 7 gives 0.07, 45 gives 0.45 and 100 gives 1.00; a missing
		// or non-numeric stdtrnsamt throws and fails the transaction.
		String tmp = "" + amountValue;
		if (tmp.length() < 3) {
			if (tmp.length() == 1) {
				trade.stdtrnsamt = "0.0" + tmp;
			}
			if (tmp.length() == 2) {
				trade.stdtrnsamt = "0." + tmp;
			}
		} else {
			trade.stdtrnsamt = tmp.substring(0, tmp.length() - 2) + "."
					+ tmp.substring(tmp.length() - 2);

		}
		//订单号
		if (jsonObj.has("orderid")) {
			trade.orderid = jsonObj.getString("orderid");
		}
		//卡号
		if (jsonObj.has("stdpriacc")) {
			trade.stdpriacc = jsonObj.getString("stdpriacc");
		}
		//发卡机构
		if (jsonObj.has("cardbank")) {
			trade.cardbank = jsonObj.getString("cardbank");
		}
		//收单机构
		if (jsonObj.has("institution")) {
			trade.institution = jsonObj.getString("institution");
		}
		//预授权凭证号
		if (jsonObj.has("stdauthid")) {
			trade.stdauthid = jsonObj.getString("stdauthid");
		}
		//系统参考号
		if (jsonObj.has("syspreferno")) {
			trade.syspreferno = jsonObj.getString("syspreferno");
		}
		//检索参考号
		if (jsonObj.has("serchno")) {
			trade.serchno = jsonObj.getString("serchno");
		}
		//批次号
		if (jsonObj.has("batchno")) {
			trade.batchno = jsonObj.getString("batchno");
		}
		//凭证号
		if (jsonObj.has("billno")) {
			trade.billno = jsonObj.getString("billno");
		}
		//交易类型
		if (jsonObj.has("trantype")) {
			trade.trantype = jsonObj.getString("trantype");
		}
		//IC卡数据域
		if (jsonObj.has("carddateout")) {
			trade.carddateout = jsonObj.getString("carddateout");
		}
		//终端SN
		if (jsonObj.has("termsn")) {
			trade.termSn = jsonObj.getString("termsn");
		}
		//特征值data
		AppSession.param.trade_eigenvalue = jsonObj.getString("trade_eigenvalue");
		//交易成功交互信息
		if (jsonObj.has("addata")) {
			AppSession.param.ad_message = jsonObj.getString("addata");
		}
		//处理arpc问题。默认值给空
		if (jsonObj.has("arpc")) {
			AppSession.param.arpc = jsonObj.getString("arpc");
		} else {
			AppSession.param.arpc = "";
		}
		// Replaces the session trade record, so later print and elecSignature calls read this
		// server-built record, not the one filled during the swipe.
		AppSession.param.trade = trade;
		// Second IC processing only follows an IC read; a magnetic swipe goes straight to success.
		if (AppSession.param.stdposentc.equals("051")) {
			handleSecondPboc(false);
		}
		callback.stateChange(STATE_SUCCESS);
		callback.onConsumeSuccess(trade);
	}

	/**
	 * 设备激活请求接口
	 * 
	 * @param merchantName
	 * @param branchName
	 * @param mobile
	 * @param btAddress
	 * @throws Exception
	 */
	public void terminalActivateRequest(String merchantName, String branchName,
			String mobile, String btAddress) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		// Also allowed in STATE_WAITFOR_ACTIVE so the host can answer a running transaction's
		// activation wait; in any other busy state the call returns without a callback.
		if (state != STATE_IDLE && state != STATE_WAITFOR_ACTIVE) {
			return;
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		if (TextUtils.isEmpty(merchantName) && TextUtils.isEmpty(branchName)
				&& TextUtils.isEmpty(mobile)) {
			callback.onError(ERROR_PARAM, "请求参数不能全为空！");
			return;
		}
		if (BluetoothService.getInstance().getState() != 3) {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "传入的蓝牙地址不能为空");
				return;
			}
		}
		this.activeMerchantName = merchantName;
		this.activeBranchName = branchName;
		this.activeMobile = mobile;
		// When connected the request runs now; otherwise state 7 makes onStateChange call
		// requestActivate after the link comes up.
		if (BluetoothService.getInstance().getState() == 3) {
			requestActivate();
		} else {
			this.state = STATE_WAITFOR_ACTIVE;
			this.btAddress = btAddress;
			connectBluetooth(this.btAddress);
		}
	}

	private void requestActivate() {
		if (!HttpUtil.isInternetAvailable(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		new Thread() {
			public void run() {
				try {
					// Reads version info from the terminal only when no termksn is known yet, as
					// in a standalone activation that never ran checkDeviceStatus.
					if (TextUtils.isEmpty(AppSession.param.termksn)) {
						mposVersion = mposDevice.getMPOSVerion();
						AppSession.param.factory_code = mposVersion.getVendorID()
								+ "";
						AppSession.param.model_name = new String(mposVersion
								.getProductId());
						AppSession.param.software_version = mposVersion
								.getSoftwareVer();
						AppSession.param.termksn = mposVersion.getCMPOSSN();
						AppSession.hardVersion = mposVersion.getHardWarever();
					}
					JSONObject requestJson = DeviceRequests
							.activeRequestInteract(activeMobile,
									activeMerchantName, activeBranchName);
					AppSession.param.trade.termSn = requestJson
							.getString("termsn");
					AppSession.user.merchantid = requestJson
							.getString("merchantid");
					AppSession.user.merchantname = requestJson
							.getString("merchantname");
					AppSession.param.outletsname = requestJson
							.getString("outletsname");
					// LinkedHashMap keeps the insertion order of the fields handed to
					// onActiveResult.
					Map<String, String> result = new LinkedHashMap<String, String>();
					result.put("商户名", AppSession.user.merchantname);
					result.put("网点名称", AppSession.param.outletsname);
					if (requestJson.has("outletsphone")) {
						AppSession.param.outletsphone = requestJson
								.getString("outletsphone");
						result.put("负责人手机号",
								requestJson.getString("outletsphone"));
					}
					if (requestJson.has("outletsaddress")) {
						AppSession.param.outletsaddress = requestJson
								.getString("outletsaddress");
						result.put("网点地址",
								requestJson.getString("outletsaddress"));
					}
					// curBtName stores the Bluetooth address, which confirmActivate later sends to
					// the server.
					AppSession.param.curBtName = btAddress;
					// 8: 已完成激活请求，等待激活确认
					state = 8;
					callback.onActiveResult(result);
				} catch (Exception e) {
					sessionValid = false;
					state = STATE_IDLE;
					if (e instanceof BusinessException) {
						if (AppSession.appType == 2) {
							if ("U00010".equals(((BusinessException) e)
									.getExceptionCode())) {
								authorized = false;
								AppSession.user.reset();
								callback.onError(ERROR_AUTH_FAIL, "认证超时，请重新认证!");
							}else{
								callback.onError(((BusinessException) e)
										.getExceptionCode(),
										((BusinessException) e).getExceptionMsg());
							}
						}else{
							callback.onError(((BusinessException) e)
									.getExceptionCode(),
									((BusinessException) e).getExceptionMsg());
						}
					} else {
						callback.onError(ERROR_ACTIVEREQUEST_FAIL, "设备激活请求失败！");
					}
				}
			}
		}.start();
	}

	/**
	 * 设备激活确认接口
	 * @throws Exception
	 */
	public void terminalActivateConfirm() throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		if (!HttpUtil.isInternetAvailable(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		// Requires state 8, which only a successful requestActivate sets, so the host must call
		// terminalActivateRequest and receive onActiveResult first.
		if (state != 8) {
			callback.onError(ERROR_ACTIVEREQUEST_FAIL, "未进行激活请求！");
			return;
		}
		if (BluetoothService.getInstance().getState() == 3) {
			confirmActivate();
		} else {
			if (TextUtils.isEmpty(btAddress)) {
				callback.onError(ERROR_PARAM, "蓝牙地址不能为空！");
				return;
			}
			// Reconnects with the stored address; onStateChange then sees state 8 and calls
			// confirmActivate.
			connectBluetooth(btAddress);
		}
	}

	private void confirmActivate() {
		new Thread() {
			public void run() {
				try {
					JSONObject requestActiveInfo = DeviceRequests
							.activeInteract(AppSession.param.outletsname,
									AppSession.param.curBtName,
									AppSession.hardVersion);
					// Each key string is split into its first 32 hex characters and the remainder,
					// so a 64-character value yields two 32-character halves, and the three pairs
					// go to disperseTDKey in one call.
					String pikStr = requestActiveInfo.getString("mpospik");
					String makStr = requestActiveInfo.getString("mposmak");
					String tdk = requestActiveInfo.getString("mpostdk");
					// 拆分密钥
					byte[] ptdk = HexUtil.hexStr2Bytes(tdk.substring(0, 32));
					byte[] stdk = HexUtil.hexStr2Bytes(tdk.substring(32,
							tdk.length()));
					byte[] pmak = HexUtil.hexStr2Bytes(makStr.substring(0, 32));
					byte[] smak = HexUtil.hexStr2Bytes(makStr.substring(32,
							makStr.length()));
					byte[] ppik = HexUtil.hexStr2Bytes(pikStr.substring(0, 32));
					byte[] spik = HexUtil.hexStr2Bytes(pikStr.substring(32,
							pikStr.length()));
					mposDevice.disperseTDKey((byte) 0x01, 0, 0, ptdk.length,
							ptdk, stdk, 0, pmak.length, pmak, smak, 0, ppik.length,
							ppik, spik);
					//密钥更新
					updateKeys();
					//AID更新
					updateAids();
					// 激活确认
					DeviceRequests
							.activeConfirmInteract(HashUtil.MD5(
									pikStr + makStr + tdk).toUpperCase());
					// A waiting transaction (transType non-zero) is released by setting
					// STATE_ACTIVE_SUCCESS, which ends the poll in checkDeviceStatus; a standalone
					// activation returns to idle and stops Bluetooth instead.
					if (transType != 0) {
						sessionValid = true;
						state = STATE_ACTIVE_SUCCESS ;
						callback.stateChange(STATE_ACTIVE_SUCCESS);
					}
					if (transType == 0) {// 设备激活
						callback.stateChange(STATE_ACTIVE_SUCCESS);
						state = STATE_IDLE;
						BluetoothUtil.getInstance().stop();
					}
				} catch (Exception e) {
					sessionValid = false;
					if (e instanceof BusinessException) {
						if (AppSession.appType == 2) {
							if ("U00010".equals(((BusinessException) e)
									.getExceptionCode())) {
								authorized = false;
								AppSession.user.reset();
								callback.onError(ERROR_AUTH_FAIL, "认证超时，请重新认证!");
							}else{
								callback.onError(((BusinessException) e)
										.getExceptionCode(),
										((BusinessException) e).getExceptionMsg());
							}
						}else{
							callback.onError(((BusinessException) e)
									.getExceptionCode(),
									((BusinessException) e).getExceptionMsg());
						}
					} else {
						callback.onError(ERROR_ACTIVEREQUEST_FAIL, "设备激活请求失败！");
					}
				}
			}
		}.start();
	}

	/**
	 * 打印接口(异步接口)
	 * 
	 * @param btAddress
	 * @param signature
	 * @throws Exception
	 */
	public void print(String btAddress, Bitmap signature) throws Exception {
		print(btAddress, signature, 0);
	}

	/**
	 * 打印接口(异步接口)
	 * 
	 * @param btAddress
	 * @param signature
	 * @param printType 打印类型
	 * @throws Exception
	 */
	public void print(String btAddress, Bitmap signature, int printType) throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if(!authorized){
			callback.onError(TradeManager.ERROR_AUTH_FAIL,"未认证,认证失败或认证超时");
			return;
		}
		// The address is always required here, even when already connected, because print always
		// starts a new connect.
		if (TextUtils.isEmpty(btAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		// State 15 (STATE_PRINT_SUCCESS - 1) routes the coming connection to printReceipt in
		// onStateChange.
		state = STATE_PRINT_SUCCESS - 1;
		this.printType = printType;
		this.btAddress = btAddress;
		signatureBitmap = signature;
		startTimeout();
		// Connects with the last argument false, unlike connectBluetooth, which passes true.
		BluetoothUtil.getInstance().connect(btAddress, this,
				false);
	}

	/**
	 * 电子签名
	 * 
	 * @param activity
	 * @param sigType
	 *            签名类型
	 * @throws Exception
	 */
	public void elecSignature(Activity activity, int sigType) throws Exception {
		elecSignature(activity, sigType, 0);
	}

	/**
	 * 电子签名
	 * 
	 * @param sigType
	 *            签名类型
	 * @param resType
	 *            界面类型
	 * @throws Exception
	 */
	public void elecSignature(Activity activity, int sigType, int resType)
			throws Exception {
		if (callback == null) {
			throw new Exception("回调函数不能为空!");
		}
		if (!HttpUtil.isInternetAvailable(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		// Loads the signature activity by class name and starts it for a result with request code
		// 0, passing the current session trade record; the result returns to the host activity's
		// onActivityResult.
		Class<?> cls = Class
				.forName("com.fenvetix.signature.SignatureActivityLan");
		Intent mIntent = new Intent(activity, cls);
		mIntent.putExtra("type", sigType);
		mIntent.putExtra("resType", resType);
		mIntent.putExtra("trade", AppSession.param.trade);
		activity.startActivityForResult(mIntent, 0);
	}

	/**
	 * 释放接口
	 */
	public void release() {
		// Ends the session: clears user and authorization, cancels any worker, drops the callback
		// so later requests throw until setCallback runs again, deletes a downloaded firmware file
		// and stops Bluetooth.
		AppSession.user.reset();
		this.authorized = false;
		this.transParam = null;
		resetState();
		if (transactionThread != null) {
			transactionThread.cancel();
			transactionThread = null;
		}
		callback = null;
		if (downloadedFilePath != null) {
			File downloadedF = new File(downloadedFilePath);
			if(downloadedF.exists()){
				downloadedF.delete();
			}
		}
		BluetoothUtil.getInstance().stop();
	}

	public void cancleActive() {
		// Polled by the activation wait loop, which then sleeps 500 ms and throws
		// ERROR_ACTIVE_CANCLE.
		this.activeCancelled = true;
	}

	private void handleSecondPboc(boolean exception) throws Exception {
		// Runs only after an IC read set stdposentc to 051 and the server returned a non-empty
		// arpc; tag 91 must be present in it, otherwise nothing is sent to the card.
		if (AppSession.param.stdposentc.equals("051")
			&& !TextUtils.isEmpty(AppSession.param.arpc)) {
			state = STATE_SECOND_PBOC;
			Map<String, String> tlvMap = TlvUtil.tlvToMap(AppSession.param.arpc);
			if (!tlvMap.containsKey("91")) {
				return;
			}
			// Insertion order fixes the TLV order sent to the card: 8A, 89, 71, 72, then 91.
			Map<String, String> secondPbocMap = new LinkedHashMap<String, String>();
			// 8A存在则放入8A，否则取91的后4位作为8A
			if (tlvMap.containsKey("8A")) {
				secondPbocMap.put("8A", tlvMap.get("8A"));
			} else if (tlvMap.containsKey("91")) {
				String tag91 = tlvMap.get("91");
				// For example, a 91 value ending in 1234 gives an 8A of 1234 when the reply
				// carries no 8A.
				secondPbocMap.put("8A",
						tag91.substring(tag91.length() - 4, tag91.length()));
			}

			if (tlvMap.containsKey("89")) {
				secondPbocMap.put("89", tlvMap.get("89"));
			}

			if (tlvMap.containsKey("71")) {
				secondPbocMap.put("71", tlvMap.get("71"));
			}

			if (tlvMap.containsKey("72")) {
				secondPbocMap.put("72", tlvMap.get("72"));
			}

			if (tlvMap.containsKey("91")) {
				secondPbocMap.put("91", tlvMap.get("91"));
			}

			byte[] tlvData = TlvUtil.mapToTlv(secondPbocMap);
			LogUtil.d(getClass(),
					"tlv:" + HexUtil.byte2HexStr(tlvData));
			// Blocks until the device answers; secondPbocEvent 7, set by onSecondPbocDetected
			// during the call, means the card refused.
			mposDevice.secondPBOC(tlvData);
			if (secondPbocEvent == 7) {
				throw new BusinessException("交易被IC卡拒绝", ERROR_ICCARD_REFUSE);
			}
			// 解析二次pboc结果
			Map<String, String> secondPbocResultMap = TlvUtil.tlvToMap(secondPbocResult);
			if (secondPbocResultMap.containsKey("9B")) {
				AppSession.Tsi = secondPbocResultMap.get("9B");
			}
			AppSession.param.req_icdata = HexUtil.byte2HexStr(secondPbocResult);
			TradeRequests.iccardNotifyInteract();
		}
	}

	private void startSwipe() throws Exception {
		state = STATE_SWIPER;
		callback.stateChange(STATE_SWIPER);
		// transCode selects the server transaction that is packed into the extension data.
		switch (transType) {
		case CONSUME:
			transCode = "T00002";
			break;
		case CONSUMEREVOCATION:
			transCode = "T00005";
			break;
		case BALANCEINQUIRY:
			transCode = "T00001";
			break;
		case PREAUTH:
			transCode = "T00009";
			break;
		case PREAUTHDONE:
			transCode = "T00011";
			break;
		case PREAUTHCANCEL:
			transCode = "T00010";
			break;
		case PREAUTHDONECANCEL:
			transCode = "T00012";
			break;
		default:
			break;
		}
		// The serial sent is the counter plus one padded to eight digits, so 41 gives 00000042; at
		// 99999999 the counter restarts at 1 and sends 00000002, and this method never stores the
		// incremented value.
		if(AppSession.transTermCurrent >= 99999999){
			AppSession.transTermCurrent = 1;
		}
		String tempStr = "00000000"+(AppSession.transTermCurrent + 1);
		String transTermCurrentStr = tempStr.substring(tempStr.length() - 8, tempStr.length());
		byte[] ext = PacketUtil.defineBytes(transCode,
				transTermCurrentStr,
				AppSession.user.userid, AppSession.param.trade.termSn,
				AppSession.user.merchantid, "010000",
				AppSession.param.trade.stdtrnscur);

		if (amountBytes == null) {
			amountBytes = new byte[6];
		}
		// Balance inquiry and pre-auth completion cancel take no amount from the caller, so their
		// buffer is all 0xFF.
		if (transName.equals("余额查询") || transName.equals("预授权完成撤销")) {
			for (int i = 0; i < amountBytes.length; i++) {
				amountBytes[i] = (byte) 0xFF;
			}
		}
		// For pre-auth completion cancel the name bytes go into the later data argument with flag
		// 1 and the display argument is null; every other type passes its name as display text.
		if (transName.equals("预授权完成撤销")) {
			byte[] cardNoData = transName.getBytes("GBK");
			mposDevice.startSwipeDUKPT((byte) 0x03, null, 0, 60, null,
					amountBytes, ext, 1, cardNoData, 1);
		} else {
			mposDevice.startSwipeDUKPT((byte) 0x03, null, 0, 60,
					transName.getBytes("GBK"), amountBytes, ext, 0, null, 1);
		}

		// cardSwipeEvent 1 switches to the IC path: stdposentc becomes 051, which later enables
		// second processing and the IC receipt layout.
		if (cardSwipeEvent == 1) {
			AppSession.param.stdposentc = "051";
			callback.stateChange(STATE_PBOC);
			// Balance inquiry rebuilds the 0xFF amount and records STATE_PBOC; both branches then
			// start the IC read with getSwipeType's type byte.
			if (transType == BALANCEINQUIRY) {
				amountBytes = new byte[6];
				for (int i = 0; i < amountBytes.length; i++) {
					amountBytes[i] = (byte) 0xFF;
				}
				state = STATE_PBOC;
				byte type = getSwipeType();
				mposDevice.startPBOC(null, amountBytes, type);
			} else {
				byte type = getSwipeType();
				mposDevice.startPBOC(null, amountBytes, type);
			}
			if (pbocEvent == 7) {
				throw new BusinessException("读取IC卡失败！", ERROR_READICCARD_FAIL);
			}
			// Any failure while parsing, including a missing tag, becomes ERROR_READICCARD_FAIL.
			try {
				readIcData();// 解析tlv
			} catch (Exception e) {
				if (LogUtil.level != LogUtil.CLOSE_LOG) {
					e.printStackTrace();
				}
				throw new BusinessException("读取IC卡失败！", ERROR_READICCARD_FAIL);
			}
		} else {
			// 2 means failed, 3 timeout (onTimeout sets it for timer 1) and 4 cancelled; any other
			// code falls through to PIN entry using whatever onSwipeCompletedWithAll stored.
			if (cardSwipeEvent == 2) {
				throw new BusinessException("刷卡失败！", ERROR_SWIPER_CANCLE);
			}
			if (cardSwipeEvent == 3) {
				throw new BusinessException("刷卡超时！", ERROR_SWIPER_CANCLE);
			}
			if (cardSwipeEvent == 4) {
				throw new BusinessException("取消刷卡！", ERROR_SWIPER_CANCLE);
			}
		}
	}

	/**
	 * 获取刷卡类型
	 * 
	 * @return
	 */
	private byte getSwipeType() {
		// Unknown names fall back to 0, the same byte used for consume and pre-auth completion.
		byte type = 0;
		if (transName.equals("消费")) {
			type = 0;
		} else if (transName.equals("消费撤销")) {
			type = 0x20;
		} else if (transName.equals("余额查询")) {
			type = 0x31;
		} else if (transName.equals("预授权")) {
			type = 0x03;
		} else if (transName.equals("预授权撤销")) {
			type = 0x20;
		} else if (transName.equals("预授权完成")) {
			type = 0;
		} else if (transName.equals("预授权完成撤销")) {
			type = 0x20;
		}
		return type;
	}

	private void readIcData() throws Exception {
		AppSession.param.stdposentc = "051";
		String tlvdata = HexUtil.byte2HexStr(pbocResult);
		LogUtil.d(getClass(), "tlv数据长度" + tlvdata.length());
		// req_icdata is the hex of the MAC bytes followed by the hex of the TLV.
		String tlv = HexUtil.byte2HexStr(cusMac) + tlvdata;
		AppSession.param.req_icdata = tlv;
		Map<String, String> tlvMap = TlvUtil.tlvToMap(pbocResult);
		String tradeCardNo = tlvMap.get("5A");
		String resultcode = tlvMap.get("DF75");
		// Card number from tag 5A with every F removed, so a padded value ending in 1234F ends in
		// 1234.
		AppSession.param.trade.stdpriacc = tradeCardNo.replace("F", "");
		LogUtil.e("", "IC卡 卡号位数" + tradeCardNo.length());
		if (tlvMap.containsKey("9F06")) {
			AppSession.Aid = tlvMap.get("9F06");
		}

		if (tlvMap.containsKey("95")) {
			AppSession.Tvr = tlvMap.get("95");
		}

		if (tlvMap.containsKey("9F26")) {
			AppSession.Arqc = tlvMap.get("9F26");
		}

		if (tlvMap.containsKey("9F36")) {
			AppSession.Atc = tlvMap.get("9F36");
		}

		// DF75 must be 03; any other value fails the read after the other tags have already been
		// stored.
		if (!resultcode.equals("03")) {
			throw new BusinessException("读取IC卡失败！", ERROR_READICCARD_FAIL);
		}
	}

	private void onException(Exception e) {
		handleException(e);
	}

	private void handleException(Exception e) {
		boolean exceptionHandled = false;
		// SocketTimeoutException and ClientProtocolException are IOException subclasses, so the
		// inner test is what separates the timeout message from the general network one.
		if (e instanceof JSONException || e instanceof ClientProtocolException
				|| e instanceof IOException) {
			exceptionHandled = true;
			if (e instanceof SocketTimeoutException) {
				callback.onError(ERROR_NETWORK, "连接服务器超时！");
			} else {
				callback.onError(ERROR_NETWORK, "网络异常！");
			}
		}
		if (e instanceof BusinessException) {
			exceptionHandled = true;
			if (AppSession.appType == 2) {
				// U00010 on an appType 2 session forces re-authentication by clearing authorized
				// and the session user.
				if ("U00010".equals(((BusinessException) e).getExceptionCode())) {
					authorized = false;
					AppSession.user.reset();
					callback.onError(ERROR_AUTH_FAIL, "认证超时，请重新认证!");
				} else {
					callback.onError(((BusinessException) e)
							.getExceptionCode(),
							((BusinessException) e).getExceptionMsg());
				}
			} else {
				callback.onError(((BusinessException) e)
						.getExceptionCode(),
						((BusinessException) e).getExceptionMsg());
			}
		}
		if (e instanceof DeviceException) {
			exceptionHandled = true;
			// BluetoothService.isBlueLost chooses between a lost-connection message and the device
			// exception's own message.
			if(!BluetoothService.isBlueLost){
				callback.onError(ERROR_TERMINAL_FAIL, "终端执行异常,"
						+ ((DeviceException) e).getMessage());
			}else{
				callback.onError(ERROR_TERMINAL_FAIL, "蓝牙连接断开！");
			}
		}

		if (!exceptionHandled) {
			callback.onError(ERROR_OTHER, "未知错误！");
		}
		// Bluetooth is stopped after every error, so the next request starts with a new connect.
		BluetoothUtil.getInstance().stop();
	}


	@Override
	public void onWaitingForCardSwipe() {

	}

	@Override
	public void onWaitingForPinEnter() {

	}

	@Override
	public void onCardSwipeDetected(int errorCode) {
		// Written during startSwipeDUKPT and read by startSwipe as soon as that call returns.
		cardSwipeEvent = errorCode;
	}

	@Override
	public void onPinEnterDetected(int errorCode) {
		// Written during startInputPIN_DUKPT and read by inputPin as soon as that call returns.
		pinEnterEvent = errorCode;
	}

	@Override
	public void onTimeout(int timerNo) {
		// 1表示刷卡超时，2表示输密超时
		if (timerNo == 1) {
			cardSwipeEvent = 3;
		}
		if (timerNo == 2) {
			pinEnterEvent = 3;
		}
	}

	@Override
	public void onSwipeCompletedWithAll(String ksn, String deviceRandom,
			String pan, String serviceCode, byte[] track_random, byte[] track,
			byte[] checkCode) {
		// Magnetic swipe result: keeps the PAN and the track hex for the server request.
		AppSession.param.trade.stdpriacc = pan;
		AppSession.param.track = HexUtil.byte2HexStr(track);
	}

	@Override
	public void onPinInputCompleted(byte[] enPin, String pinKsn,
			int encryptType) {

	}

	@Override
	public void onInputPinCompleted(byte[] enPin) {
		// Keeps the encrypted PIN as hex for the server request.
		AppSession.param.pin = HexUtil.byte2HexStr(enPin);
	}

	@Override
	public void onTradeStart(byte[] transType) {

	}

	@Override
	public void onPackReslut(byte[] result) {

	}

	@Override
	public void onUnPackReslut(byte[] result) {

	}

	@Override
	public void onAllRecordData(byte[] result) {

	}

	@Override
	public void onStartPbocReslut(byte[] tlvData, String mode, byte[] cusMac) {
		// Raw TLV and MAC from the IC read, consumed by readIcData right after startPBOC returns.
		pbocResult = tlvData;
		this.cusMac = cusMac;
	}

	@Override
	public void onSecondPbocReslut(byte[] tlvData) {
		secondPbocResult = tlvData;
	}

	@Override
	public void onUpdateResult(int progress, boolean ret) {
		// Only a finished (100%) successful update sets STATE_UPDATE_SUCCESS; any failed report
		// clears updateOk, which the wait loops in checkDeviceStatus check.
		if (progress == 100 && ret) {
			state = STATE_UPDATE_SUCCESS;
			callback.stateChange(STATE_UPDATE_SUCCESS);
		}
		if (!ret) {
			updateOk = false;
		}
	}

	@Override
	public void onSecondPbocDetected(int errorCode) {
		secondPbocEvent = errorCode;
	}

	@Override
	public void onPbocDetected(int errorCode) {
		pbocEvent = errorCode;
	}

	@Override
	public void onStateChange(int newState) {
		LogUtil.d(getClass(), "状态" + newState + "::" + this.state);
		// newState 4 while waiting for a connection for a transaction, a print, an activation
		// request, a confirmation or a deactivation is reported as ERROR_BT_UNAVAILABLE and
		// returns to idle.
		if (newState == 4
				&& (this.state == STATE_DEVICE_CONNECTING || this.state == STATE_PRINT_SUCCESS - 1
						|| this.state == STATE_WAITFOR_ACTIVE || this.state == 8 || this.state == 17)) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			LogUtil.d(getClass(), "ERROR_BT_UNAVAILABLE蓝牙无法连接！");
			callback.onError(ERROR_BT_UNAVAILABLE, "蓝牙无法连接！");
			this.state = STATE_IDLE;
		}
		if (newState == 0 && this.state == STATE_PRINT_SUCCESS) {
			this.state = STATE_IDLE;
		}
		// A connection in any other state starts a transaction worker; each connected branch first
		// cancels the watchdog, whose cancel also sets state to STATE_IDLE.
		if (newState == 3 && this.state != STATE_PRINT_SUCCESS
				- 1 && this.state != STATE_WAITFOR_ACTIVE && this.state != 17 && this.state != 8) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			startTransactionThread();
		}
		if (newState == 3
				&& this.state == STATE_WAITFOR_ACTIVE) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			requestActivate();
		}
		if (newState == 3
				&& this.state == 8) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			confirmActivate();
		}
		if (newState == 3
				&& this.state == 17) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			deactivateDevice();
		}
		if (newState == 3
				&& this.state == STATE_PRINT_SUCCESS - 1) {
			if (timeoutThread != null) {
				timeoutThread.cancel();
				timeoutThread = null;
			}
			// Device type 2 is used as already set; otherwise the type is read again from the
			// terminal firmware version, and type 0 refuses to print.
			if(getCurDeviceType() != 2){
				try {
					mposVersion = mposDevice.getMPOSVerion();
					updateDeviceType(mposVersion);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(getCurDeviceType() == 0){
				callback.onError(ERROR_TERMINAL_FAIL, "打印设备异常！");// 未打印成功
				return;
			}
			printReceipt(signatureBitmap);
		}
	}

	private void deactivateDevice() {
		if (!HttpUtil.isInternetAvailable(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		new Thread() {
			public void run() {
				try {
					// Refreshes the session's terminal identity fields from the device before the
					// server call.
					MposVersionInfo deviceVersion = mposDevice.getMPOSVerion();
					AppSession.param.factory_code = deviceVersion.getVendorID()
							+ "";
					AppSession.param.model_name = new String(deviceVersion
							.getProductId());
					AppSession.param.software_version = deviceVersion
							.getSoftwareVer();
					AppSession.param.termksn = deviceVersion.getCMPOSSN();
					AppSession.hardVersion = deviceVersion.getHardWarever();
					boolean deactive = DeviceRequests.deviceDeactive(mobile,
							merchantName, branchName);
					// Success and failure both end in idle with Bluetooth stopped.
					if (deactive) {
						callback.stateChange(STATE_DEACTIVE_SUCCESS);
					} else {
						callback.onError(ERROR_DEACTIVE_FAIL, "设备反激活失败！");
					}
					state = STATE_IDLE;
					BluetoothUtil.getInstance().stop();
				} catch (Exception e) {
					sessionValid = false;
					state = STATE_IDLE;
					e.printStackTrace();
					if (e instanceof BusinessException) {
						if (AppSession.appType == 2) {
							if ("U00010".equals(((BusinessException) e).getExceptionCode())) {
								authorized = false;
								AppSession.user.reset();
								callback.onError(ERROR_AUTH_FAIL, "认证超时，请重新认证!");
							}else{
								callback.onError(((BusinessException) e).getExceptionCode(),
										((BusinessException) e).getExceptionMsg());
							}
						}else{
							callback.onError(((BusinessException) e).getExceptionCode(),
									((BusinessException) e).getExceptionMsg());
						}
					} else {
						callback.onError(ERROR_DEACTIVE_FAIL, "设备反激活失败！");
					}
				}
			}
		}.start();
	}

	private void printReceipt(Bitmap signaturebitmap) {
		new Thread() {
			public void run() {
				try {
					LogUtil.d(getClass(), "获取硬件版本" + mposVersion.getHardWarever());

					// Hardware versions 19 and 21 take the first layout, which prints a magnetic
					// trade line by line and hands an IC trade to printPBOCData with the
					// signature; every other hardware version uses the second line-by-line layout,
					// which honours printType.
					if (mposVersion.getHardWarever().equals("19") || mposVersion.getHardWarever().equals("21")) {
						if (!AppSession.param.stdposentc
								.equals("051")) {
							// 交易类型
							mposDevice.print_S_SetHZFont((byte) (0x00));
							int total = 0;
							String typeStr = "";

							if (TextUtils.isEmpty(transName)) {
								transName = "";
							}
							if (transName.equals("消费")) {
								typeStr = "消费";
								// Centering offsets use either the character count on a 10-wide
								// scale or the UTF-8 byte count on a 20-wide scale: 消费 gives (10 -
								// 2) / 2 = 4 and 消费撤销 gives (20 - 12) / 2 = 4.
								total = (10 - typeStr.length()) / 2;
							} else if (transName.equals("消费撤销")) {
								typeStr = "消费撤销";
								total = (20 - typeStr.getBytes().length) / 2;
							} else if (transName.equals("余额查询")) {
								typeStr = "余额查询";
								total = (10 - typeStr.length()) / 2;
							} else if (transName.equals("预授权")) {
								typeStr = "预授权";
								total = (10 - typeStr.length()) / 2;
							} else if (transName.equals("预授权完成")) {
								typeStr = "预授权完成";
								total = (20 - typeStr.getBytes().length) / 2;
							} else if (transName.equals("预授权完成撤销")) {
								typeStr = "预授权完成撤销";
								total = (20 - typeStr.getBytes().length) / 2;
							} else if (transName.equals("预授权撤销")) {
								typeStr = "预授权撤销";
								total = (20 - typeStr.getBytes().length) / 2;
							}
							mposDevice.printAlignFormatString(20, 0, total, 1,
									typeStr);
							if (transName.equals("消费")
									|| transName.equals("消费撤销")) {
								mposDevice.print_S_SetHZFont((byte) (0x10));
								String namSt = "发卡银行";
								String cardbankLine = AppSession.param.trade.cardbank;
								cardbankLine = namSt + ":" + cardbankLine;
								mposDevice.printAlignFormatString(10, 0, 0, 0,
										cardbankLine);
							}
							if (!TextUtils.isEmpty(AppSession.param.trade.stdpriacc)) {
								String namSt = "卡号";
								String cardNoLine = AppSession.param.trade.stdpriacc;
								cardNoLine = namSt + ":" + cardNoLine;
								mposDevice.printAlignFormatString(10, 0, 0, 0,
										cardNoLine);
							}
							if (!TextUtils.isEmpty(AppSession.param.trade.transTime)) {
								String namSt = "交易时间";
								String timeStr = AppSession.param.trade.transTime;
								// The stored time is taken as ten characters in five two-character
								// groups, prefixed with the current calendar year as year-AB-CD
								// EF:GH:IJ; fewer than ten characters throws and ends the print
								// with ERROR_TERMINAL_FAIL.
								String currentYear = Calendar.getInstance()
										.get(Calendar.YEAR)
										+ "";
								timeStr = currentYear + "-"
										+ timeStr.substring(0, 2) + "-"
										+ timeStr.substring(2, 4) + " "
										+ timeStr.substring(4, 6) + ":"
										+ timeStr.substring(6, 8) + ":"
										+ timeStr.substring(8, 10);
								if (transName.equals("余额查询")) {
									timeStr = currentYear + "-"
											+ timeStr.substring(0, 2) + "-"
											+ timeStr.substring(2, 4) + " "
											+ timeStr.substring(4, 6) + ":"
											+ timeStr.substring(6, 8) + ":"
											+ timeStr.substring(8, 10);
								}
								timeStr = namSt + ":" + timeStr;
								mposDevice.printAlignFormatString(10, 0, 0, 0,
										timeStr);
							}
							if (transName.equals("消费")) {
								if (!TextUtils.isEmpty(AppSession.param.trade.stdtrnsamt)) {
									String namSt = "消费金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2 + 1;
									mposDevice.printAlignFormatString(25, 0,
											total, 8, namSt);
								}
							}
							if (transName.equals("预授权完成")) {
								if (!TextUtils.isEmpty(AppSession.param.stdtrnsamt)) {
									String namSt = "消费金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2 + 1;
									mposDevice.printAlignFormatString(25, 0,
											total, 8, namSt);
								}
							}
							if (transName.equals("消费撤销")) {
								if (!TextUtils.isEmpty(AppSession.param.stdtrnsamt)) {
									String namSt = "消费金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2;
									mposDevice.printAlignFormatString(25, 0,
											total, 8, namSt);
								}
							}
							if (transName.equals("预授权完成撤销")) {
								if (!TextUtils.isEmpty(AppSession.param.trade.stdauthid)) {
									String namSt = "预授权完成凭证号:";
									total = (20 - namSt.getBytes().length) / 2;
									String trn = namSt
											+ AppSession.param.trade.stdauthid;
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
								if (!TextUtils.isEmpty(AppSession.param.stdtrnsamt)) {
									String namSt = "消费金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2 + 1;
									mposDevice.printAlignFormatString(25, 0,
											total, 8, namSt);
								}
							}
							if (transName.equals("余额查询")) {
								String namSt = "卡余额:￥";
								// The balance line prints AppSession.param.accamt, not the
								// formatted value runTransaction reported.
								String realbalance = AppSession.param.accamt;
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += realbalance;
								total = (20 - namSt.getBytes().length) / 2 + 2;
								mposDevice.printAlignFormatString(20, 0, total,
										8, namSt);
							}
							if (!(transName.equals("余额查询"))) {
								if (!TextUtils.isEmpty(AppSession.param.trade.billno)) {
									String namSt = "凭证号";
									String trn = AppSession.param.trade.billno;
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}
							if (transName.equals("预授权")) {
								if (!TextUtils.isEmpty(AppSession.param.stdtrnsamt)) {
									String namSt = "授权金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2 + 1;
									mposDevice.printAlignFormatString(25, 0,
											total, 8, namSt);
								}
							}

							if (transName.equals("预授权撤销")) {

								if (!TextUtils
										.isEmpty(AppSession.param.trade.stdauthid)) {
									String namSt = "预授权凭证号";
									String trn = AppSession.param.trade.stdauthid;
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}

								if (!TextUtils
										.isEmpty(AppSession.param.stdtrnsamt)) {
									String namSt = "授权金额:￥";
									mposDevice.print_S_SetHZFont((byte) (0x11));
									namSt += AppSession.param.trade.stdtrnsamt;
									total = (20 - namSt.getBytes().length) / 2 + 1;
									mposDevice.printAlignFormatString(
											30, 0, total - 2, 8, namSt);
								}

							}
							if (transName.equals("预授权完成")) {
								if (!TextUtils
										.isEmpty(AppSession.param.trade.stdauthid)) {
									String namSt = "预授权凭证号";
									String trn = AppSession.param.trade.stdauthid;
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}
							if (!transName.equals("余额查询")) {
								if (!TextUtils
										.isEmpty(AppSession.param.trade.stdpriacc)) {
									String namSt = "授权码";
									String trn = "";
									// The authorization code is built from slices of the
									// hex-decoded Arqc, with a different slice for pre-auth
									// cancel.
									if (transName.equals("预授权撤销")) {
										byte[] bytes = HexUtil
												.hexStr2Bytes(AppSession.Arqc);
										trn = HexUtil
												.byte2HexStr(bytes, 6, 10);
									} else {
										byte[] bytes = HexUtil
												.hexStr2Bytes(AppSession.Arqc);
										trn = HexUtil
												.byte2HexStr(bytes, 4, 4)
												+ HexUtil
														.byte2HexStr(bytes, 0,
																4);
									}

									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}

							if (transName.equals("消费")
									|| transName.equals("消费撤销")) {
								if (!TextUtils
										.isEmpty(AppSession.param.trade.orderid)) {
									String trn = "";
									String namSt = "订单号";
									trn = AppSession.param.trade.orderid;
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}
							if (!transName.equals("余额查询")) {
								if (!TextUtils
										.isEmpty(AppSession.param.trade.termSn)) {
									String trn = AppSession.param.trade.termSn;
									String namSt = "终端流水号";
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}
							if (transName.equals("消费")
									|| transName.equals("预授权")) {
								if (!TextUtils
										.isEmpty(AppSession.param.trade.stdpriacc)) {
									String trn = "";
									String namSt = "授权码";
									// A termksn starting with N79 selects another slice of the
									// Arqc bytes.
									if (AppSession.param.termksn
											.startsWith("N79")) {
										byte[] bytes = HexUtil
												.hexStr2Bytes(AppSession.Arqc);
										trn = HexUtil
												.byte2HexStr(bytes, 5, 3) + HexUtil.byte2HexStr(bytes,1, 4);
									} else {
										byte[] bytes = HexUtil
												.hexStr2Bytes(AppSession.Arqc);
										trn = HexUtil
												.byte2HexStr(bytes, 4, 4)
												+ HexUtil
														.byte2HexStr(bytes, 0,
																4);
									}
									trn = namSt + ":" + trn;
									total = (20 - trn.getBytes().length) / 2;
									mposDevice.print_S_SetHZFont((byte) (0x10));
									mposDevice.printAlignFormatString(20, 0,
											total, 0, trn);
								}
							}

							// 选择性打印
							mposDevice.dot_LineWrap(25);
							mposDevice.printAlignFormatString(20, 0, 0, 2,
									"-----客户签名---------------\n\n\n\n\n");
							mposDevice.dot_LineWrap(25);
							mposDevice.print_S_SetHZFont((byte) (0x00));
							mposDevice.printAlignFormatString(20, 0, 0, 1,
									"我已阅读并同意");
							mposDevice.printAlignFormatString(20, 0, 0, 1, "【"
									+ transName + "】");
							mposDevice.printAlignFormatString(20, 0, 0, 1,
									"的全部内容");
							mposDevice.print_S_SetHZFont((byte) (0x00));
							mposDevice.dot_LineWrap(25);

						} else {
							// IC trades print through the device's own PBOC layout between
							// printKeyPressureStart and printKeyPressureEnd.
							mposDevice
									.printKeyPressureStart(1, 0, (byte) 0x08,
											(byte) 3, (byte) 0x0c, (byte) 27);
							mposDevice.printPBOCData(AppSession.param.trade,
									transName, signaturebitmap);
							mposDevice.printKeyPressureEnd();
						}
						// Bluetooth is stopped after each finished receipt.
						BluetoothUtil.getInstance().stop();
					} else {
						mposDevice.print_S_SetHZFont((byte) (0x00));
						int total = 0;
						String typeStr = "";
						if (transName.equals("消费")) {
							typeStr = "消费";
							total = (10 - typeStr.length()) / 2;
						} else if (transName.equals("消费撤销")) {
							typeStr = "消费撤销";
							total = (20 - typeStr.getBytes().length) / 2;
						} else if (transName.equals("余额查询")) {
							typeStr = "余额查询";
							total = (10 - typeStr.length()) / 2;
						} else if (transName.equals("预授权")) {
							typeStr = "预授权";
							total = (10 - typeStr.length()) / 2;
						} else if (transName.equals("预授权完成")) {
							typeStr = "预授权完成";
							total = (20 - typeStr.getBytes().length) / 2;
						} else if (transName.equals("预授权完成撤销")) {
							typeStr = "预授权完成撤销";
							total = (20 - typeStr.getBytes().length) / 2;
						} else if (transName.equals("预授权撤销")) {
							typeStr = "预授权撤销";
							total = (20 - typeStr.getBytes().length) / 2;
						}
						mposDevice
								.printAlignFormatString(20, 0, total, 0, typeStr);
						if (transName.equals("消费")
								|| transName.equals("消费撤销")) {
							mposDevice.print_S_SetHZFont((byte) (0x10));
							String namSt = "发卡银行";
							String cardbankLine = AppSession.param.trade.cardbank;
							cardbankLine = namSt + ":" + cardbankLine;
							mposDevice.printAlignFormatString(20, 0, 0, 0,
									cardbankLine);
						}
						if (!TextUtils.isEmpty(AppSession.param.trade.stdpriacc)) {
							String namSt = "卡号";
							String cardNoLine = AppSession.param.trade.stdpriacc;
							cardNoLine = namSt + ":" + cardNoLine;
							mposDevice.printAlignFormatString(20, 0, 0, 0,
									cardNoLine);
						}
						if (!TextUtils.isEmpty(AppSession.param.trade.transTime)) {
							String namSt = "交易时间";
							String timeStr = AppSession.param.trade.transTime;
							String currentYear = Calendar.getInstance().get(
									Calendar.YEAR)
									+ "";
							timeStr = currentYear + "-"
									+ timeStr.substring(0, 2) + "-"
									+ timeStr.substring(2, 4) + " "
									+ timeStr.substring(4, 6) + ":"
									+ timeStr.substring(6, 8) + ":"
									+ timeStr.substring(8, 10);
							if (transName.equals("余额查询")) {
								timeStr = currentYear + "-"
										+ timeStr.substring(0, 2) + "-"
										+ timeStr.substring(2, 4) + " "
										+ timeStr.substring(4, 6) + ":"
										+ timeStr.substring(6, 8) + ":"
										+ timeStr.substring(8, 10);
							}
							timeStr = namSt + ":" + timeStr;
							mposDevice.printAlignFormatString(20, 0, 0, 0,
									timeStr);
						}
						if (transName.equals("消费")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "消费金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2) + 1;
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}
						}
						if (transName.equals("预授权完成")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "消费金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2) + 1;
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}
						}
						if (transName.equals("消费撤销")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "消费金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2);
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}
						}
						if (transName.equals("预授权完成撤销")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdauthid)) {
								String namSt = "预授权完成凭证号:";
								total = (20 - namSt.getBytes().length) / 2;
								String trn = namSt
										+ AppSession.param.trade.stdauthid;
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "消费金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2) + 1;
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}
						}
						if (transName.equals("余额查询")) {
							String namSt = "卡余额:￥";
							String realbalance = AppSession.param.accamt;
							mposDevice.print_S_SetHZFont((byte) (0x11));
							namSt += realbalance;
							total = ((20 - namSt.getBytes().length) / 2) + 2;
							mposDevice.printAlignFormatString(20, 0, total, 8,
									namSt);
						}
						if (!(transName.equals("余额查询"))) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.billno)) {
								String namSt = "凭证号";
								String trn = AppSession.param.trade.billno;
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}
						if (transName.equals("预授权")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "授权金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2) + 1;
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}
						}

						if (transName.equals("预授权撤销")) {

							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdauthid)) {
								String namSt = "预授权凭证号";
								String trn = AppSession.param.trade.stdauthid;
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}

							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdtrnsamt)) {
								String namSt = "授权金额:￥";
								mposDevice.print_S_SetHZFont((byte) (0x11));
								namSt += AppSession.param.trade.stdtrnsamt;
								total = ((20 - namSt.getBytes().length) / 2) + 1;
								mposDevice.printAlignFormatString(25, 0, total,
										8, namSt);
							}

						}
						if (transName.equals("预授权完成")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdauthid)) {
								String namSt = "预授权凭证号";
								String trn = AppSession.param.trade.stdauthid;
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}

						if (!transName.equals("余额查询")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdpriacc)) {
								String namSt = "授权码";
								String trn = "";
								if (transName.equals("预授权撤销")) {
									byte[] bytes = HexUtil
											.hexStr2Bytes(AppSession.Arqc);
									trn = HexUtil
											.byte2HexStr(bytes, 6, 10);
								} else {
									byte[] bytes = HexUtil
											.hexStr2Bytes(AppSession.Arqc);
									trn = HexUtil.byte2HexStr(
											bytes, 4, 4)
											+ HexUtil
													.byte2HexStr(bytes, 0, 4);
								}

								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}

						if (transName.equals("消费")
								|| transName.equals("消费撤销")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.orderid)) {
								String trn = "";
								String namSt = "订单号";
								trn = AppSession.param.trade.orderid;
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}
						if (!transName.equals("余额查询")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.termSn)) {
								String trn = AppSession.param.trade.termSn;
								String namSt = "终端流水号";
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}
						if (transName.equals("消费")
								|| transName.equals("预授权")
								|| transName.equals("预授权撤销")) {
							if (!TextUtils
									.isEmpty(AppSession.param.trade.stdpriacc)) {
								String trn = "";
								String namSt = "授权码";
								if (AppSession.param.termksn.startsWith("N79")) {
									byte[] bytes = HexUtil
											.hexStr2Bytes(AppSession.Arqc);
									trn = HexUtil
											.byte2HexStr(bytes, 5, 3)
											+ HexUtil
													.byte2HexStr(bytes, 1, 4);
								} else {
									byte[] bytes = HexUtil
											.hexStr2Bytes(AppSession.Arqc);
									trn = HexUtil
											.byte2HexStr(bytes, 4, 4)
											+ HexUtil
													.byte2HexStr(bytes, 0, 4);
								}
								trn = namSt + ":" + trn;
								total = (20 - trn.getBytes().length) / 2;
								mposDevice.print_S_SetHZFont((byte) (0x10));
								mposDevice.printAlignFormatString(20, 0, total,
										0, trn);
							}
						}

						// 选择性打印
						if (!transName.equals("余额查询")) {
							// printType 1 drops this signature block, and printType 1 or 2 also
							// drops the customer stub and the bilingual acknowledgement further
							// down.
							if (printType != 1) {
								mposDevice.dot_LineWrap(25);
								mposDevice
										.printAlignFormatString(20, 0, 0, 2,
												"-----客户签名---------------\n\n\n\n\n");
								mposDevice.dot_LineWrap(25);
								mposDevice
										.print_S_SetHZFont((byte) (0x00));
								mposDevice.printAlignFormatString(20, 0, 0, 1,
										"我已阅读并同意");
								mposDevice.printAlignFormatString(20, 0, 0, 1,
										"【" + transName + "】");
								mposDevice.printAlignFormatString(20, 0, 0, 1,
										"的全部内容");
							}
						}

						mposDevice.print_S_SetHZFont((byte) (0x00));
						if (transName.equals("消费")
								|| transName.equals("消费撤销")) {
							mposDevice.printAlignFormatString(20, 0, 0, 1,
									"持卡人确认以上交易，同意将其发生交易金额");
							mposDevice.printAlignFormatString(20, 0, 0, 1,
									"记入本卡帐户。");
						}
						mposDevice.printAlignFormatString(20, 0, 0, 1,
								"（商户存根）");
						mposDevice.dot_LineWrap(25);
						if (printType != 1 && printType != 2) {
							mposDevice.printAlignFormatString(20, 0, 0, 2,
									"-----客户存根---------------");
							mposDevice.printAlignFormatString(20, 0, 0, 0,
									"尚未签购");
							mposDevice.dot_LineWrap(25);
						}

						if (transName.equals("消费")
								|| transName.equals("消费撤销")
								|| transName.equals("余额查询")
								|| transName.equals("预授权")) {
							String tmp = transName;
							mposDevice.printAlignFormatString(20, 0, 0, 1, "【"
									+ tmp + "】");
							mposDevice.printAlignFormatString(20, 0, 0, 1,
									"的全部内容");
							mposDevice.print_S_SetHZFont((byte) (0x00));
							mposDevice.dot_LineWrap(25);
							if (transName.equals("消费") || transName.equals("消费撤销")) {
								// 选择性打印
								if (printType != 1 && printType != 2) {
									mposDevice.printAlignFormatString(20, 0, 0,
											2, "-----客户签名---------------");
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "我已阅读并同意");
									tmp = transName;
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "【" + tmp + "】");
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "的全部内容");
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "");
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "I/we acknowledge the content");
									tmp = transName;
									if (transName.equals("消费")) {
										tmp = "consumption";
									}
									if (transName.equals("消费撤销")) {
										tmp = "consumptionrevoke";
									}
									mposDevice.printAlignFormatString(20, 0, 0,
											1, tmp);
									mposDevice.printAlignFormatString(20, 0, 0,
											1, "");
									mposDevice
											.printAlignFormatString(20, 0, 0, 1,
													"number:");
								}
							}
						}
						mposDevice.print_S_SetHZFont((byte) (0x10));
						mposDevice.dot_LineWrap(25);
						mposDevice.printAlignFormatString(20, 0, 0, 1,
								"---------------");
						mposDevice.print_S_SetHZFont((byte) (0x00));
						mposDevice.dot_LineWrap(25);
						BluetoothUtil.getInstance().stop();
					}
				} catch (Exception e) {
					// Any exception aborts the receipt with ERROR_TERMINAL_FAIL; either way state
					// ends idle and the thread interrupts itself.
					e.printStackTrace();
					callback.onError(ERROR_TERMINAL_FAIL, "终端执行异常");
				}
				state = STATE_IDLE;
				this.interrupt();
			}
		}.start();
	}

	/**
	 * 判断字符串是否全为数字
	 * 
	 * @param str
	 * @return
	 */
	public boolean isNumeric(String str) {
		// Digits only; the star also accepts the empty string, so callers that need a value check
		// emptiness first, while null is rejected: 123 passes, 12a fails.
		Pattern pattern = Pattern.compile("[0-9]*");

		return str != null && pattern.matcher(str).matches();
	}

	private void startTimeout() {
		LogUtil.i(getClass(), "计时器线程");
		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	}

	/**
	 * Watchdog for a pending connection: after its wait it reports ERROR_BT_UNAVAILABLE and stops
	 * Bluetooth only if not cancelled, still not connected and state is still
	 * STATE_DEVICE_CONNECTING, so print and activation connects are never timed out here.
	 */
	public class TimeoutThread extends Thread {
		private boolean cancelled = false;

		@Override
		public void run() {
			synchronized (this) {
				try {
					// Bonded addresses get a 14 s wait, unknown ones 30 s.
					boolean isPair = false;
					Set<BluetoothDevice> devices = BluetoothAdapter
							.getDefaultAdapter().getBondedDevices();
					for (BluetoothDevice device : devices) {
						if (device.getAddress().equals(btAddress)) {
							isPair = true;
							break;
						}
					}
					if (isPair) {
						LogUtil.i(getClass(), "计时器线程10s超时");
						sleep(14000);
					} else {
						LogUtil.i(getClass(), "计时器线程60s超时");
						sleep(30000);
					}
					if (!cancelled) {
						if (BluetoothService.getInstance().getState() != 3
								&& state == STATE_DEVICE_CONNECTING) {
							LogUtil.i(getClass(), System.currentTimeMillis()
									+ "计时器线程5秒连接超时");
							state = STATE_IDLE;
							callback.onError(ERROR_BT_UNAVAILABLE, "蓝牙无法连接！");
							BluetoothUtil.getInstance().stop();
						}
					}
				} catch (InterruptedException e) {
					LogUtil.i(getClass(), "计时器线程停止");
					e.printStackTrace();
				}
			}
		}

		public void cancel() {
			// Besides marking the watchdog cancelled, resets the shared state to idle, so every
			// branch of onStateChange continues from STATE_IDLE.
			cancelled = true;
			state = STATE_IDLE;
		}

	}

	/**
	 * Worker for one transaction; cancel only sets flags, so the worker stops at the next check
	 * between steps and never interrupts a blocking device or network call.
	 */
	private class TransactionThread extends Thread {
		private boolean cancelled = false;

		public void run() {
			super.run();
			balanceWaiting = false;
			try {
				if (!HttpUtil.isInternetAvailable(context)) {
					throw new BusinessException("网络不可用！",
							ERROR_INTETNET_UNAVAILABLE);
				}
				AppSession.param.latitude = Double.toString(LocationUtil
						.getLatitude(context));
				AppSession.param.longitude = Double.toString(LocationUtil
						.getLongitude(context));
				// 021 is the default stdposentc; startSwipe replaces it with 051 on the IC path.
				AppSession.param.stdposentc = "021";
				state = STATE_DEVICE_CHECK;
				callback.stateChange(STATE_DEVICE_CHECK);
				if (cancelled)
					return;
				checkDeviceStatus();
				if (cancelled)
					return;
				startSwipe();// 刷卡
				if (cancelled)
					return;
				inputPin();
				if (cancelled)
					return;
				runTransaction();
				System.out.println("交易重置！！！");
				// Success path: back to idle, close the link, drop the worker reference and
				// transType, and cancel the watchdog so it cannot report a timeout later.
				state = STATE_IDLE;
				if (BluetoothService.getInstance().getState() == 3) {
					BluetoothUtil.getInstance().stop();
				}
				transactionThread = null;
				transType = 0;
				if (timeoutThread != null) {
					timeoutThread.cancel();
					timeoutThread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (timeoutThread != null) {
					timeoutThread.cancel();
					timeoutThread = null;
				}
				// Cleanup runs before onException, so onError sees an idle manager with no worker
				// and a new request started from it does not throw as busy.
				state = STATE_IDLE;
				transactionThread = null;
				transType = 0;
				onException(e);
			}
		}

		public void cancel() {
			state = STATE_IDLE;
			cancelled = true;
		}
	}

	// 特定外设
	public static int getCurDeviceType() {
		return curDeviceType;
	}

	public static void setCurDeviceType(int curDeviceType) {
		TradeManager.curDeviceType = curDeviceType;
	}

	private void updateDeviceType(MposVersionInfo versionInfo) {
		try {
			LogUtil.d("===设备类型获取===");
			// A software version containing CTP marks type 1 and anything else type 0; an
			// exception keeps the previous type, and type 2 is only set through setCurDeviceType.
			if (versionInfo.getSoftwareVer().contains("CTP")) {
				LogUtil.d("设备类型：821P");
				TradeManager.setCurDeviceType(1);
			} else {
				LogUtil.d("设备类型：821");
				TradeManager.setCurDeviceType(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
