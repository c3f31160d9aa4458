/*
 * Exercises the mPOS card SDK's TradeManager directly, against the FrontServer stub and the
 * ReaderStandIn reader, for calls that no screen of the app makes. setUp swaps in a new
 * TradeManager singleton and resets AppSession's static session. It then installs a callback that
 * records states, errors, activation answers and copies of trade records, and authorizes, so every
 * test starts from an authorized manager. Trade calls are asynchronous: trade, refused, printed
 * and slip19 start one and block until the callback reports an end and the manager is idle again,
 * so the next call finds it free. UserInteract and TradeRequests calls are synchronous and report
 * refusals as BusinessException codes, which code reads.
 */
package cn.brisatix.upay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dralero.cpmpos.ReaderStandIn;
import com.dralero.mpos.bluetooth.BluetoothService;
import com.fenvetix.mpos.exception.BusinessException;
import com.fenvetix.mpos.sdk.transaction.AuthParam;
import com.fenvetix.mpos.sdk.transaction.TradeCallback;
import com.fenvetix.mpos.sdk.transaction.TradeManager;
import com.fenvetix.mpos.sdk.transaction.TransactionRecord;
import com.fenvetix.mpos.sdk.util.AppSession;

import com.dralero.mpos.util.HexUtil;
import com.fenvetix.mpos.sdk.connect.TradeRequests;
import com.fenvetix.mpos.sdk.connect.UserInteract;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import stubs.server.FrontServer;
import stubs.server.Trade;

/** The mPOS SDK's calls no screen makes, from a short caller of TradeManager. */
@RunWith(RobolectricTestRunner.class)
public class MposSdkTest {
	static final String BT = "00:11:22:33:44:55";
	/**
	 * Callbacks arrive on SDK threads while the test thread polls these lists, hence copy-on-write
	 * lists and volatile fields.
	 */
	final List<Integer> states = new CopyOnWriteArrayList<>();
	final List<String> errors = new CopyOnWriteArrayList<>();
	final List<TransactionRecord> results = new CopyOnWriteArrayList<>();
	/**
	 * Set by onActiveResult; a non-null value is how the test knows an activation request was
	 * answered.
	 */
	volatile Map<String, String> active;
	/**
	 * One-shot: the callback releases the manager at its next device check and clears this flag.
	 */
	volatile boolean releaseOnCheck;
	final AuthParam authParam = new AuthParam();
	TradeManager tm;

	/**
	 * A test step that may throw checked exceptions, so lambdas that call the SDK can be passed
	 * around and run later.
	 */
	interface Call {
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		Fixtures.front();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The private constructor builds a new manager, and Fixtures.setStatic puts it in the
		// static field "instance", so getInstance returns it and no state from an earlier test
		// carries over.
		Constructor<TradeManager> c = TradeManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		Fixtures.setStatic(TradeManager.class, "instance", c.newInstance());
		// AppSession keeps the logged-in user, the query parameters and the last ARQC in static
		// fields, so each test resets them by hand.
		AppSession.user.reset();
		AppSession.param = new AppSession.Param();
		AppSession.Arqc = null;
		tm = TradeManager.getInstance();
		tm.setCallback(new TradeCallback() {
			@Override
			public void stateChange(int state) {
				states.add(state);
				// Answering a wait for update with terminalUpdate at once lets a forced update run
				// without a user; deviceCheckWaitsForFirmwareAndUpdatesKeysAndAids relies on this.
				if (state == TradeManager.STATE_WAITFOR_UPDATE)
					tm.terminalUpdate();
				if (state == TradeManager.STATE_DEVICE_CHECK && releaseOnCheck) {
					releaseOnCheck = false;
					tm.release();
				}
			}

			@Override
			public void onError(String code, String msg) {
				// Stored as "code message"; the helpers split on the first space to get the code.
				errors.add(code + " " + msg);
			}

			@Override
			public void onActiveResult(Map<String, String> result) {
				active = result;
			}

			@Override
			public void onBalanceInquirySuccess(String pan, String balance, String time, String expir) {
			}

			@Override
			public void onConsumeSuccess(TransactionRecord trade) {
				TransactionRecord copy = new TransactionRecord();// the manager resets its record on the next trade
				for (Field f : TransactionRecord.class.getFields())
					Fixtures.set(TransactionRecord.class, copy, f.getName(), field(f, trade));
				results.add(copy);
			}
		});
		tm.setUpdateStatus(true);
		authParam.setAppId(Fixtures.LKL_APP_ID);
		authParam.setAppKey(Fixtures.LKL_APP_KEY);
		authParam.setLklMposUserName(Fixtures.LKL_USER);
		authParam.setLklMposPwd(Fixtures.LKL_PASSWORD);
		authParam.setMerchantNum(Fixtures.MERCHANT_NO);
		// auth asserts nothing, so a failed authorization shows up only as an entry in errors.
		auth();
	}

	void auth() throws Exception {
		tm.auth(RuntimeEnvironment.getApplication(), authParam);
		// Waits for either outcome, so authAnswersForEachSdkVersion can check a refused
		// authorization through errors.
		Wait.until(() -> states.contains(TradeManager.STATE_AUTH_SUCCESS) || !errors.isEmpty(), 10000);
	}

	/** Runs a trade call to its end; the record, or null after an error. */
	TransactionRecord trade(Call call) throws Exception {
		// The lists are cleared first so that the wait below sees only this call's record or
		// error.
		states.clear();
		errors.clear();
		results.clear();
		call.run();
		// A record or an error alone is not enough. The manager must also have dropped its
		// transaction thread and gone back to state 0, or the next call would find it busy. The
		// wait allows 20 s.
		Wait.until(() -> (!results.isEmpty() || !errors.isEmpty()) && field("transactionThread") == null
				&& (Integer) field("state") == 0, 20000);
		return results.isEmpty() ? null : results.get(0);
	}

	/** The error code a trade call ends with. */
	String refused(Call call) throws Exception {
		assertNull(trade(call));
		// Fails if the call produced a record; the code is the text before the first space of the
		// first error.
		return errors.get(0).split(" ")[0];
	}

	Object field(String name) {
		try {
			// Reads a private TradeManager field; a missing field becomes an AssertionError, so
			// the test fails rather than throwing a checked exception.
			return field(TradeManager.class.getDeclaredField(name), tm);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Field f, Object o) {
		try {
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> types() {
		List<String> l = new ArrayList<>();
		// One entry per trade the front server recorded, in arrival order, as "trantype amount
		// origBillno"; a trade with no original bill number shows "null".
		for (Trade t : FrontServer.trades())
			l.add(t.trantype + " " + t.amount + " " + t.origBillno);
		return l;
	}

	@Test
	public void preAuthIsCompletedAndCancelled() throws Exception {
		// Amounts are passed as cent strings: "5000" comes back as stdtrnsamt "50.00".
		TransactionRecord auth = trade(() -> tm.preAuth("156", "5000", "", BT));
		ReaderStandIn.presentIcCard(ReaderStandIn.TEST_PAN);
		// Completes 45.00 of the 50.00 authorization, found by its authorization id.
		TransactionRecord done = trade(() -> tm.preAuthDone("156", "4500", "", auth.stdauthid, BT));
		TransactionRecord undone = trade(() -> tm.preAuthDoneCancel("156", "", BT, done.billno));
		TransactionRecord auth2 = trade(() -> tm.preAuth("156", "800", "", BT));
		TransactionRecord cancel = trade(() -> tm.preAuthCancle("156", "800", "", BT, auth2.stdauthid));
		assertEquals("50.00", auth.stdtrnsamt);
		assertEquals(auth.stdauthid, done.stdauthid);
		// The cancel of the completion is given no amount, yet it carries the completion's 45.00.
		assertEquals("45.00", undone.stdtrnsamt);
		assertEquals(auth2.stdauthid, cancel.stdauthid);
		assertEquals(List.of("预授权 5000 null", "预授权完成 4500 " + auth.billno, "预授权完成撤销 4500 " + done.billno,
				"预授权 800 null", "预授权撤销 800 " + auth2.billno), types());
	}

	@Test
	public void completionOrCancelOfUnknownAuthorisationIsRefused() throws Exception {
		// An authorization id the front server does not know is refused with E30001 for
		// completion, cancel and cancel of completion alike.
		assertEquals("E30001", refused(() -> tm.preAuthDone("156", "100", "", "999999", BT)));
		assertEquals("E30001", refused(() -> tm.preAuthCancle("156", "100", "", BT, "999999")));
		assertEquals("E30001", refused(() -> tm.preAuthDoneCancel("156", "", BT, "999999")));
		TransactionRecord auth = trade(() -> tm.preAuth("156", "5000", "", BT));
		trade(() -> tm.preAuthDone("156", "5000", "", auth.stdauthid, BT));
		// A completed authorization can no longer be cancelled (E30004). Refused calls record no
		// trade, so only the authorization and its completion are counted.
		assertEquals("E30004", refused(() -> tm.preAuthCancle("156", "5000", "", BT, auth.stdauthid)));
		assertEquals(2, FrontServer.trades().size());
	}

	@Test
	public void terminalIsActivatedAndDeactivated() throws Exception {
		// A new serial number that the front server has not activated.
		ReaderStandIn.setSerialNumber("N7900000002");
		tm.terminalActivateRequest("", "一号店", "13800000000", BT);
		Wait.until(() -> active != null, 10000);
		// The activation request returns the merchant and outlet details for the user to confirm;
		// nothing is activated until terminalActivateConfirm.
		assertEquals("{商户名=测试商户, 网点名称=一号店, 负责人手机号=13800000000, 网点地址=}", active.toString());
		tm.terminalActivateConfirm();
		Wait.until(() -> states.contains(TradeManager.STATE_ACTIVE_SUCCESS) && (Integer) field("state") == 0, 10000);
		FrontServer.Terminal t = FrontServer.terminal("N7900000002");
		assertEquals(FrontServer.ACTIVE, t.state);
		List<byte[]> keys = ReaderStandIn.keys();
		// Reader key slots 0, 2 and 4 must hold the first 32 hex digits (16 bytes) of the
		// terminal's TDK, MAK and PIK.
		assertEquals(t.tdk.substring(0, 32) + t.mak.substring(0, 32) + t.pik.substring(0, 32),
				HexUtil.byte2HexStr(keys.get(0)) + HexUtil.byte2HexStr(keys.get(2)) + HexUtil.byte2HexStr(keys.get(4)));
		assertEquals(2, ReaderStandIn.caRecords().size());
		assertEquals(2, ReaderStandIn.aidRecords().size());
		// A consume after activation carries the activated terminal's serial.
		assertEquals(t.termsn, trade(() -> tm.consume("156", "100", "", BT)).termSn);
		states.clear();
		tm.deviceDeactive("", "一号店", "13800000000", BT);
		Wait.until(() -> states.contains(TradeManager.STATE_DEACTIVE_SUCCESS) && (Integer) field("state") == 0, 10000);
		// Deactivation removes the terminal at the front server, not only in the reader.
		assertNull(FrontServer.terminalState("N7900000002"));
		// trade's wait also ends on an error, so cancelling activation while the consume waits for
		// it ends the call with error "13".
		assertEquals("13", refused(() -> {// the next trade asks for activation again; the caller gives up
			tm.consume("156", "100", "", BT);
			Wait.until(() -> states.contains(TradeManager.STATE_WAITFOR_ACTIVE), 10000);
			tm.cancleActive();
		}));
	}

	@Test
	public void activationRefusalsAndConfirmAfterTheLinkDropped() throws Exception {
		// The confirm below is asserted without any wait, so with no request before it, its "09"
		// refusal arrives before the call returns.
		assertNotNull(trade(() -> tm.consume("156", "100", "", BT)));// activations after a trade stand alone
		tm.terminalActivateConfirm();
		assertEquals(List.of("09 未进行激活请求！"), errors);
		errors.clear();
		// A reader whose terminal is already active is refused with E20002 once the manager is
		// idle again.
		tm.terminalActivateRequest("测试商户", "", "", BT);// the reader's terminal is active already
		Wait.until(() -> !errors.isEmpty() && (Integer) field("state") == 0, 10000);
		assertEquals("E20002", errors.get(0).split(" ")[0]);
		errors.clear();
		ReaderStandIn.setSerialNumber("N7900000003");
		// N7900000003 has not been activated, so deactivation is refused with E20006 and no
		// success state is reported.
		tm.deviceDeactive("测试商户", "", "", BT);
		Wait.until(() -> !errors.isEmpty() && (Integer) field("state") == 0, 10000);
		assertEquals("E20006", errors.get(0).split(" ")[0]);
		assertFalse(states.contains(TradeManager.STATE_DEACTIVE_SUCCESS));
		tm.terminalActivateRequest("测试商户", "", "", BT);
		Wait.until(() -> active != null, 10000);
		// Between the request and the confirm the link is stopped; the terminal still ends active,
		// so the confirm reconnects by itself.
		BluetoothService.getInstance().stop();// the reader went away before the user confirmed
		tm.terminalActivateConfirm();
		Wait.until(() -> states.contains(TradeManager.STATE_ACTIVE_SUCCESS) && (Integer) field("state") == 0, 10000);
		assertEquals(FrontServer.ACTIVE, FrontServer.terminalState("N7900000003"));
		// With the link stopped and every new link failing, both calls end with "15" and state 0.
		BluetoothService.getInstance().stop();
		ReaderStandIn.linkFails(true);// each call reports the lost link and frees the manager
		for (Call call : new Call[] { () -> tm.deviceDeactive("测试商户", "", "", BT),
				() -> tm.terminalActivateRequest("测试商户", "", "", BT) }) {
			errors.clear();
			call.run();
			Wait.until(() -> !errors.isEmpty() && (Integer) field("state") == 0, 10000);
			assertEquals(List.of("15 蓝牙无法连接！"), errors);
		}
	}

	@Test
	public void deviceCheckWaitsForFirmwareAndUpdatesKeysAndAids() throws Exception {
		// The firmware is announced as forced (third argument true) with update code "04". The
		// trade must wait for the update, install the image and load both the CA and the AID
		// records before it asks for a card.
		byte[] firmware = "CTP_V1.0.1 image".getBytes();
		FrontServer.setFirmware("CTP_V1.0.1", firmware, true);
		FrontServer.setUpdateCode("04");
		assertNotNull(trade(() -> tm.consume("156", "1000", "", BT)));
		// The wait for update is reported before the update succeeds, and the success before the
		// card is asked for.
		assertTrue(states.indexOf(TradeManager.STATE_WAITFOR_UPDATE) < states.indexOf(TradeManager.STATE_UPDATE_SUCCESS));
		assertTrue(states.indexOf(TradeManager.STATE_UPDATE_SUCCESS) < states.indexOf(TradeManager.STATE_SWIPER));
		assertArrayEquals(firmware, Files.readAllBytes(ReaderStandIn.appFile().toPath()));
		assertEquals(2, ReaderStandIn.caRecords().size());
		assertEquals(2, ReaderStandIn.aidRecords().size());
		FrontServer.setFirmware(null, null, false);
		for (String code : new String[] { "01", "02" }) {
			// resetAll clears the reader's records so that the counts below come from this trade
			// alone; the serial is then set back to Fixtures.READER_SN.
			ReaderStandIn.resetAll();
			ReaderStandIn.setSerialNumber(Fixtures.READER_SN);
			FrontServer.setUpdateCode(code);
			assertNotNull(trade(() -> tm.consume("156", "1000", "", BT)));
			// Code "01" loads only the 2 CA records and "02" only the 2 AID records; for "01" the
			// expected text is "2 0", and the code is the assertion's message.
			assertEquals(code, (code.equals("01") ? 2 : 0) + " " + (code.equals("02") ? 2 : 0),
					ReaderStandIn.caRecords().size() + " " + ReaderStandIn.aidRecords().size());
		}
		// trade clears states, so this checks only the last consume: with no firmware announced
		// there was no wait for update.
		assertFalse(states.contains(TradeManager.STATE_WAITFOR_UPDATE));
	}

	@Test
	public void failedFirmwareDownloadStopsTheTrade() throws Exception {
		// The update is forced but has no image bytes, so the download fails and the trade ends
		// with error "10" before any app file is written.
		FrontServer.setFirmware("CTP_V1.0.1", null, true);// announced, but not to be had
		assertEquals("10", refused(() -> tm.consume("156", "1000", "", BT)));
		assertNull(ReaderStandIn.appFile());
		FrontServer.setFirmware("CTP_V1.0.1", new byte[1], false);// not forced: no wait
		assertNotNull(trade(() -> tm.consume("156", "1000", "", BT)));
		assertFalse(states.contains(TradeManager.STATE_WAITFOR_UPDATE));
		// Only the unforced consume reached the front server.
		assertEquals(1, FrontServer.trades().size());
	}

	/** Releases the manager and authorizes it again, as an app coming back does. */
	void authAgain(TradeCallback callback) throws Exception {
		// release drops the callback, as releaseDuringATradeLeavesTheManagerFree shows by waiting
		// for it to become null, so the callback is set again before auth.
		tm.release();
		tm.setCallback(callback);
		states.clear();
		errors.clear();
		auth();
	}

	@Test
	public void authAnswersForEachSdkVersion() throws Exception {
		// Read by reflection before authAgain releases the manager, so that the same recording
		// callback can be put back.
		TradeCallback callback = (TradeCallback) field("callback");
		FrontServer.setSdkVersion("V01.01", "1");// an optional update
		authAgain(callback);
		assertTrue(states.contains(TradeManager.STATE_AUTH_SUCCESS));
		FrontServer.setSdkVersion(null, null);// no version given
		authAgain(callback);
		assertTrue(states.contains(TradeManager.STATE_AUTH_SUCCESS));
		FrontServer.setSdkVersion("V01.01", "2");// a required one
		authAgain(callback);
		// Only the required update (second argument "2") refuses the authorization, with
		// ERROR_AUTH_FAIL.
		assertEquals(List.of(TradeManager.ERROR_AUTH_FAIL + " 认证失败,当前sdk版本必须更新！"), errors);
	}

	@Test
	public void releaseDuringATradeLeavesTheManagerFree() throws Exception {
		TradeCallback callback = (TradeCallback) field("callback");
		// The callback releases the manager when this consume reaches its device check.
		releaseOnCheck = true;
		tm.consume("156", "100", "", BT);
		// The release is seen as the manager's callback going null.
		Wait.until(() -> field("callback") == null, 10000);
		authAgain(callback);
		// After release and a new authorization the next consume completes, so the interrupted
		// trade left nothing holding the manager.
		assertNotNull(trade(() -> tm.consume("156", "100", "", BT)));
	}

	@Test
	public void slipIsPrintedAfterConsume() throws Exception {
		// A chip card is presented, unlike the swiped card in printRefusals.
		ReaderStandIn.presentIcCard(ReaderStandIn.TEST_PAN);
		TransactionRecord r = trade(() -> tm.consume("156", "1250", "20240101", BT));
		printed(() -> tm.print(BT, null));
		List<String> lines = ReaderStandIn.printedLines();
		// 1250 cents prints as ￥12.50, and the order number passed to consume is printed too.
		for (String line : new String[] { "消费", "发卡银行:" + r.cardbank, "卡号:" + r.stdpriacc, "消费金额:￥12.50",
				"凭证号:" + r.billno, "订单号:20240101", "终端流水号:" + r.termSn, "（商户存根）" })
			assertTrue(line, lines.contains(line));
		// ShadowLog holds every Log call made in this test; none of them may contain the chip
		// card's number.
		for (ShadowLog.LogItem log : ShadowLog.getLogs())// the chip card's number stays out of the log
			assertFalse(log.msg, log.msg.contains(ReaderStandIn.TEST_PAN));
		assertNotNull(trade(() -> tm.consume("156", "100", "", BT)));// the manager is free again
	}

	@Test
	public void printRefusals() throws Exception {
		TransactionRecord r = trade(() -> tm.consume("156", "1250", "", BT));
		// The slip prints without error, and with the card number, even though the swiped card has
		// no ARQC.
		printed(() -> tm.print(BT, null));// a swiped card's slip: no ARQC to print
		assertEquals(List.of(), errors);
		assertTrue(ReaderStandIn.printedLines().contains("卡号:" + r.stdpriacc));
		int lines = ReaderStandIn.printedLines().size();
		// A reader with this software version is refused with "07" when asked to print.
		ReaderStandIn.setSoftwareVersion("V1.0.0");// a reader without printer
		printed(() -> tm.print(BT, null));
		assertEquals(List.of("07 打印设备异常！"), errors);
		ReaderStandIn.linkFails(true);
		printed(() -> tm.print(BT, null));
		assertEquals(List.of("15 蓝牙无法连接！"), errors);
		// Neither refused print added any lines.
		assertEquals(lines, ReaderStandIn.printedLines().size());
	}

	@Test
	public void hardware19SlipsPrintTheAmountInYuan() throws Exception {
		// Hardware version 19 selects the slip format that slip19 waits for.
		ReaderStandIn.setHardwareVersion("19");
		TransactionRecord sale = trade(() -> tm.consume("156", "7788", "", BT));
		assertNotNull(trade(() -> tm.consumeRevocation(sale.billno, sale.batchno, "7788", "", Fixtures.MANAGER_PASSWORD, BT)));
		// Each print covers the last trade, so the three slips are the revocation, the
		// pre-authorization and its cancellation.
		slip19(1);
		TransactionRecord auth = trade(() -> tm.preAuth("156", "6543", "", BT));
		slip19(2);
		assertNotNull(trade(() -> tm.preAuthCancle("156", "6543", "", BT, auth.stdauthid)));
		slip19(3);
		List<String> lines = ReaderStandIn.printedLines();
		// Amounts print in yuan: 7788 cents as ￥77.88, and 6543 as ￥65.43 on both
		// pre-authorization slips.
		assertTrue(lines.toString(), lines.contains("消费金额:￥77.88"));
		assertEquals(lines.toString(), 2, Collections.frequency(lines, "授权金额:￥65.43"));// 预授权 and 预授权撤销
	}

	/** Prints the last trade's slip on a hardware 19/21 reader and waits for the manager to be idle. */
	void slip19(int slips) throws Exception {
		tm.print(BT, null);
		// Each slip prints the "的全部内容" line once, so its count equals the slips printed so far;
		// the manager must also be back at state 0.
		Wait.until(() -> Collections.frequency(ReaderStandIn.printedLines(), "的全部内容") == slips && (Integer) field("state") == 0, 10000);
	}

	void printed(Call call) throws Exception {
		errors.clear();
		call.run();
		// && binds tighter than ||, so any error ends the wait at once. A print ends it only when
		// the separator line is there and the Bluetooth link is back at state 0. The caller's
		// checks then follow a 100 ms pause.
		Wait.until(() -> !errors.isEmpty() || ReaderStandIn.printedLines().contains("---------------")
				&& BluetoothService.getInstance().getState() == 0, 10000);
		Thread.sleep(100);
	}

	@Test
	public void accountCalls() throws Exception {
		// Registration returns the new user name and stores the mobile number at the front server.
		assertEquals("shop2", UserInteract.registInteract(Fixtures.LKL_APP_ID, Fixtures.LKL_APP_KEY, "shop2", "pw2",
				"13900000000", "110101199001011234", "s2@example.cn", "一号路"));
		assertEquals("13900000000", FrontServer.account("shop2").mobile);
		UserInteract.pwdReset(Fixtures.LKL_APP_ID, Fixtures.LKL_APP_KEY, "shop2", "", "13900000000");
		// A reset replaces the password with one the test does not know, so only inequality is
		// checked.
		assertNotEquals("pw2", FrontServer.account("shop2").password);
		// Changes the password of the user that setUp's auth logged in.
		UserInteract.changePwdInteract(Fixtures.LKL_PASSWORD, "pw03");
		assertEquals("pw03", FrontServer.account(Fixtures.LKL_USER).password);
		UserInteract.logoutInteract();
		// After logout, a call that needs the session is refused with U00010.
		assertEquals("U00010", code(() -> TradeRequests.checkAdminPwdInteract(Fixtures.MANAGER_PASSWORD)));
	}

	@Test
	public void accountCallsRefused() throws Exception {
		// Registering a user name that already exists is refused with E10002.
		assertEquals("E10002", code(() -> UserInteract.registInteract(Fixtures.LKL_APP_ID, Fixtures.LKL_APP_KEY,
				Fixtures.LKL_USER, "x", "", "", "", "")));
		assertEquals("E10004", code(() -> UserInteract.pwdReset(Fixtures.LKL_APP_ID, Fixtures.LKL_APP_KEY,
				Fixtures.LKL_USER, "", "13000000000")));
		// A wrong old password is refused with E10005; none of the refused calls changed the
		// stored password.
		assertEquals("E10005", code(() -> UserInteract.changePwdInteract("wrong", "pw03")));
		assertEquals(Fixtures.LKL_PASSWORD, FrontServer.account(Fixtures.LKL_USER).password);
	}

	@Test
	public void tradeQueries() throws Exception {
		TransactionRecord a = trade(() -> tm.consume("156", "1000", "", BT));
		TransactionRecord b = trade(() -> tm.consume("156", "2000", "", BT));
		// AppSession.param holds the query: an empty record as the filter, today as both ends of
		// the range, and page 1 of 10 rows.
		AppSession.param.trade = new TransactionRecord();
		AppSession.param.fromdate = AppSession.param.todate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		AppSession.param.page = "1";
		AppSession.param.pagecount = "10";
		JSONObject all = TradeRequests.tradeseachInteract();
		assertEquals("2", all.getString("total"));
		// Both trades are listed in the order they were made.
		assertEquals(b.billno, all.getJSONArray("trades").getJSONObject(1).getString("billno"));
		// A bill number in the filter narrows the result to that one trade.
		AppSession.param.trade.billno = a.billno;
		JSONObject one = TradeRequests.tradeseachInteract();
		// The query returns amounts as cent strings, unlike the record's stdtrnsamt.
		assertEquals("1000", one.getJSONArray("trades").getJSONObject(0).getString("stdtrnsamt"));
		// Before a signature is uploaded, exchange is refused with E30007.
		assertEquals("E30007", code(() -> TradeRequests.exchangeInteract()));// no signature uploaded yet
		AppSession.param.trade.batchno = a.batchno;
		// The signature is uploaded as "<billno>.jpeg" for the trade that billno and batchno in
		// the filter name.
		assertTrue(TradeRequests.signInteract(Files.createTempFile("slip", ".jpeg").toFile(), "", a.billno + ".jpeg"));
		assertTrue(TradeRequests.exchangeInteract());
		assertTrue(TradeRequests.checkAdminPwdInteract(Fixtures.MANAGER_PASSWORD));
		assertEquals("E30003", code(() -> TradeRequests.checkAdminPwdInteract("000000")));
		AppSession.param.trade.billno = "999999";
		// An unknown bill number is refused with E30001.
		assertEquals("E30001", code(() -> TradeRequests.exchangeInteract()));
		AppSession.param.fromdate = "20990101";
		// A range starting in the future finds no trades, so total is "0".
		assertEquals("0", TradeRequests.tradeseachInteract().getString("total"));
	}

	static String code(Call call) throws Exception {
		try {
			call.run();
		} catch (BusinessException e) {
			// Any other exception propagates; a call that returns normally fails the test below.
			return e.getExceptionCode();
		}
		throw new AssertionError("not refused");
	}
}
