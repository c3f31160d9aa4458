/*
 * Runs UpayTask's platform jobs (initUpay, NO_UI checkout, queryOrder and getPayQrcode) against a
 * PlatformServer that Fixtures.platform() starts before each test and tearDown stops. Jobs report
 * back on other threads through the shared collect callback, which appends to a synchronized list.
 * The helpers poll that list with Wait.until until the expected state arrives. JUnit builds a new
 * instance for each test, so the list starts empty and each test gets a fresh host activity and
 * task. Within a test, results must be cleared between jobs because the helpers index into the
 * whole list.
 */
package cn.brisatix.upay;

import static cn.brisatix.upay.testing.Fixtures.APP_ID;
import static cn.brisatix.upay.testing.Fixtures.APP_KEY;
import static cn.brisatix.upay.testing.Fixtures.STORE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import stubs.server.PlatformServer;

/** initUpay, NO_UI checkout, queryOrder and getPayQrcode run from UpayTask against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
	/**
	 * Buyer payment codes passed as the dynamic id. Other tests use other codes to get the
	 * closed-order and invalid-code answers.
	 */
	private static final String ALI_CODE = "280000000000001234", WX_CODE = "130000000000005678";
	private PlatformServer server;
	private Activity host;
	private UpayTask task;
	/**
	 * Synchronized because callbacks are added from worker threads while the test thread reads
	 * size and elements inside Wait.until.
	 */
	private final List<UpayResult> results = Collections.synchronizedList(new ArrayList<UpayResult>());
	/**
	 * Records every callback in order, so one NO_UI checkout can leave a waiting result followed
	 * by its final result.
	 */
	private final UpayCallBack collect = r -> results.add(r);

	@Before
	public void setUp() {
		server = Fixtures.platform();
		host = Fixtures.host();
		task = Fixtures.upayTask(host);
	}

	@After
	public void tearDown() {
		// stop is static and runs after every test, including the one that already stopped the
		// server to provoke a network error.
		PlatformServer.stop();
	}

	/**
	 * No callback is given to initUpay here, so completion is detected by the latest toast text
	 * matching the expected message; a different message only ends by the 10 s timeout.
	 */
	private void init(String key, String toast) {
		task.initUpay(STORE_ID, APP_ID, key);
		Wait.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/**
	 * Returns the shared list rather than a copy, so callers index into everything collected since
	 * the last clear. For example, a paid checkout leaves [state 0, PAID].
	 */
	private List<UpayResult> noUi(OrderInfo o, String code, int last) {
		o.setModel(OrderInfo.PayModel.NO_UI);
		o.setDynamic_id(code);
		task.checkout(o, collect);
		// Only the last element is compared, so an earlier waiting result with another state does
		// not end the wait early.
		Wait.until(() -> !results.isEmpty() && results.get(results.size() - 1).getState() == last, 15000);
		return results;
	}

	/**
	 * Returns the first result, for jobs that answer with a single callback (queryOrder,
	 * getPayQrcode); callers must clear the list before starting the job.
	 */
	private UpayResult await() {
		Wait.until(() -> !results.isEmpty(), 15000);
		return results.get(0);
	}

	@Test
	public void initUpayKeepsTheStoreOnlyForRightCredentials() {
		// A wrong key must leave task.store null. Only after the right key is the store filled
		// from the platform's data.
		init("wrong", "SDK验证失败，请检查参数是否正确！");
		assertNull(task.store);
		init(APP_KEY, "SDK验证成功！");
		assertEquals(Fixtures.LKL_MERCHANT, task.store.getLkl_merchant_name());
		assertEquals(STORE_ID, task.store.getBrisatix_store_id());
	}

	@Test
	public void noUiCheckoutWaitsThenPaysWithTheBuyersAccount() throws Exception {
		init(APP_KEY, "SDK验证成功！");
		noUi(Fixtures.order("N1", 1250, PayMethod.UPAY_ALIPAY), ALI_CODE, UpayResult.PAID);
		// After PAID arrives, the pause followed by a size check of 2 proves that no third
		// callback follows.
		Thread.sleep(1500); // no late callback
		assertEquals(2, results.size());
		UpayResult wait = results.get(0), paid = results.get(1);
		assertEquals(0, wait.getState());
		assertEquals(paid.getOrderId(), wait.getOrderId());
		assertEquals(1250, paid.getAmount());
		assertEquals(PayMethod.UPAY_ALIPAY, paid.getPayMethod());
		assertEquals("138****1234", paid.getAccount());
		// The result's order id is the platform's id, which keys server.order, while the platform
		// keeps the merchant's own "N1".
		assertEquals(server.order(paid.getOrderId()).ctime, paid.getTime());
		assertEquals("N1", server.order(paid.getOrderId()).orderId);

		results.clear();
		// Index 1 is the final result after the clear, with index 0 being the waiting one.
		UpayResult wx = noUi(Fixtures.order("N2", 800, PayMethod.UPAY_WEIXIN), WX_CODE, UpayResult.PAID).get(1);
		assertEquals(PayMethod.UPAY_WEIXIN, wx.getPayMethod());
		assertEquals(800, wx.getAmount());
		assertTrue(wx.getAccount().matches("o\\w{27}"));
	}

	@Test
	public void noUiCheckoutWithoutInitUpayChecksTheOrdersCredentialsFirst() throws Exception {
		// No initUpay here, so task.store is null and the order's own credentials from Fixtures
		// are checked; the checkout still waits and then pays.
		noUi(Fixtures.order("V1", 700, PayMethod.UPAY_ALIPAY), ALI_CODE, UpayResult.PAID);
		assertEquals(0, results.get(0).getState());
		assertEquals(700, results.get(1).getAmount());

		results.clear();
		OrderInfo wrongKey = Fixtures.order("V2", 700, PayMethod.UPAY_ALIPAY);
		wrongKey.setAppKey("wrong");
		// Bad credentials give a single -200 callback with no waiting result, and the platform
		// still holds only V1's order.
		noUi(wrongKey, ALI_CODE, -200);
		Thread.sleep(1000);
		assertEquals(1, results.size());
		assertEquals("商户验证失败", results.get(0).getReason());
		assertEquals(1, server.orders().size());

		results.clear();
		// An empty merchant order id is rejected with -100 before any order is created.
		noUi(Fixtures.order("", 700, PayMethod.UPAY_ALIPAY), ALI_CODE, -100);
		Thread.sleep(1000);
		assertEquals(1, results.size());// and no payment
		assertEquals("缺少ARG_LINK_ORDER_ID", results.get(0).getReason());
		assertEquals(1, server.orders().size());
	}

	@Test
	public void noUiCheckoutStillWaitingAfter120SecondsEndsWithTheTimeout() throws Exception {
		init(APP_KEY, "SDK验证成功！");
		// Stops at the waiting result (state 0); the final state comes later.
		noUi(Fixtures.order("T1", 500, PayMethod.UPAY_ALIPAY), ALI_CODE, 0);
		PlatformServer.Order o = server.orders().get(0);
		Wait.until(() -> o.queries == 1, 5000);// queried once, still waiting
		// The polling thread is an inner class, so its synthetic this$0 field holds the enclosing
		// UpayNoUIDispose. Moving that object's startTime back 121 s makes the next poll see more
		// than 120 s elapsed.
		for (Thread t : Thread.getAllStackTraces().keySet()) {// then 120 seconds have passed
			if (t instanceof UpayNoUIDispose.OrderPollingThread) {
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				Fixtures.set(UpayNoUIDispose.class, outer.get(t), "startTime", System.currentTimeMillis() - 121000);
			}
		}
		// Gives the next poll time to run and report 404 with the timeout reason, as the second
		// and last callback.
		Thread.sleep(2500);// the buyer pays just too late
		assertEquals(2, results.size());
		assertEquals(404, results.get(1).getState());
		assertEquals("等待超时", results.get(1).getReason());
	}

	@Test
	public void noUiClosedOrderParameterErrorsAndNoAnswer() throws Exception {
		init(APP_KEY, "SDK验证成功！");
		// This code makes the platform close the order: the result is 404 and the server's order
		// status is 404 too.
		noUi(Fixtures.order("C1", 500, PayMethod.UPAY_ALIPAY), "280000000000000000", 404);
		assertEquals("订单已关闭", results.get(1).getReason());
		assertEquals(404, server.order(results.get(0).getOrderId()).status);

		// a missing store id, code or amount: one parameter error and no payment (the store from initUpay is at hand)
		OrderInfo noStore = Fixtures.order("E0", 500, PayMethod.UPAY_ALIPAY);
		noStore.setMerchantId("");
		// Each row holds the order, the code and the expected reason; each must give exactly one
		// -100 callback.
		Object[][] bad = { { noStore, ALI_CODE, "storeId不能为空" }, { Fixtures.order("E1", 500, PayMethod.UPAY_ALIPAY), null, "二维码不能为空" },
				{ Fixtures.order("E2", 0, PayMethod.UPAY_WEIXIN), WX_CODE, "缺少Amount" } };
		for (Object[] b : bad) {
			results.clear();
			noUi((OrderInfo) b[0], (String) b[1], -100);
			Thread.sleep(1000);
			assertEquals(1, results.size());
			assertEquals(b[2], results.get(0).getReason());
		}
		// Only C1's order exists, so none of the three parameter errors created an order.
		assertEquals(1, server.orders().size());

		// an invalid code is the server's refusal; no answer at all is a network error
		results.clear();
		// The server refuses "123" with -400, the only callback. With the server stopped, the same
		// call ends with -300.
		assertEquals("付款码无效", noUi(Fixtures.order("E3", 500, PayMethod.UPAY_ALIPAY), "123", -400).get(0).getReason());
		PlatformServer.stop();
		results.clear();
		assertEquals("网络错误", noUi(Fixtures.order("E4", 500, PayMethod.UPAY_ALIPAY), ALI_CODE, -300).get(0).getReason());
	}

	@Test
	public void queryOrderReadsAlipayAndCardOrders() throws Exception {
		// An Alipay order is created directly through PayApi and queried twice before the task's
		// own query. The task then looks it up by transaction id and reports PAID.
		String ali = OrderResult.parse(PayApi.alipay(STORE_ID, APP_ID, APP_KEY, 990, ALI_CODE, "s", "Q1", "op", "-").getData()).getOrder_sn();
		PayApi.queryOrder(STORE_ID, APP_ID, APP_KEY, ali);
		PayApi.queryOrder(STORE_ID, APP_ID, APP_KEY, ali);
		// Amount 0 and no pay method: the query relies only on the ids.
		OrderInfo q = Fixtures.order("Q1", 0, null);
		q.setTransactionId(ali);
		task.queryOrder(q, collect);
		UpayResult r = await();
		assertEquals(UpayResult.PAID, r.getState());
		assertEquals(ali, r.getOrderId());
		assertEquals(990, r.getAmount());
		assertEquals(PayMethod.UPAY_ALIPAY, r.getPayMethod());
		assertNotNull(r.getTime());

		// a card order, created and uploaded as MposActivity does; found by the merchant's order id
		Store store = Store.parseStore(PayApi.checkPermissions(STORE_ID, APP_ID, APP_KEY).getData());
		// Creates a card order for merchant id Q2, then uploads its result. The first upload
		// returns 10000 and the repeat returns 50003.
		String sn = OrderResult.parse(PayApi.genFenvetixOrderInfo(STORE_ID, APP_ID, APP_KEY, "Q2").getData()).getOrder_sn();
		TransactionRecord t = new TransactionRecord();
		t.billno = "000321";
		t.batchno = "000007";
		t.stdpriacc = "6222****1234";
		// The string amount "12.50" comes back from the query as 1250.
		t.stdtrnsamt = "12.50";
		for (int code : new int[] { 10000, 50003 }) { // the repeat is only recorded once
			assertEquals(code, PayApi.putResultToServer(MsgInfo.MposCheckoutType.checkout, store, sn, t, "op", "无").getCode());
		}
		results.clear();
		// No transaction id is set, so the order is found by the merchant's order id Q2.
		task.queryOrder(Fixtures.order("Q2", 0, null), collect);
		r = await();
		assertEquals(sn, r.getOrderId());
		assertEquals(PayMethod.UPAY_FENVETIX, r.getPayMethod());
		assertEquals(1250, r.getAmount());
		assertEquals("000321", r.getVoucherNo());
		assertEquals("000007", r.getBatchNo());
		assertEquals("6222****1234", r.getAccount());

		// unknown order, and wrong credentials: unpaid, with the merchant's order id
		for (String key : new String[] { APP_KEY, "wrong" }) {
			results.clear();
			OrderInfo u = Fixtures.order("NOPE", 0, null);
			u.setAppKey(key);
			u.setTransactionId(key.equals(APP_KEY) ? "X1" : sn);
			task.queryOrder(u, collect);
			r = await();
			assertEquals(UpayResult.UNPAID, r.getState());
			assertEquals("NOPE", r.getOrderId());
			assertNull(r.getPayMethod());
		}
	}

	/**
	 * getPayQrcode starts an activity from the host. The test builds MainActivity from that
	 * captured intent itself, and the callback comes only after setup.
	 */
	private UpayResult qrcode(OrderInfo o) {
		results.clear();
		o.setNotifyUrl("https://shop.example/notify");
		task.getPayQrcode(o, collect);
		Intent intent = shadowOf(host).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		return await();
	}

	@Test
	public void payQrcodeForAlipayAndWechat() throws Exception {
		init(APP_KEY, "SDK验证成功！");
		UpayResult r = qrcode(Fixtures.order("R1", 1250, PayMethod.UPAY_ALIPAY));
		PlatformServer.Order o = server.order(r.getOrderId());
		assertEquals("R1", o.orderId);
		assertEquals("https://shop.example/notify", o.notifyUrl);
		assertEquals(1250, r.getAmount());
		assertEquals(0, r.getState());
		assertEquals(PayMethod.UPAY_ALIPAY, r.getPayMethod());
		assertEquals(o.qrCode, r.getQrCodeUrl());
		// For Alipay, the large and small URLs are the QR URL with a suffix; WeChat's large URL is
		// empty.
		assertEquals(o.qrCode + "/big.png", r.getLargeQrCodeUrl());
		assertEquals(o.qrCode + "/small.png", r.getSmallQrCodeUrl());

		r = qrcode(Fixtures.order("R2", 300, PayMethod.UPAY_WEIXIN));
		assertEquals(PayMethod.UPAY_WEIXIN, r.getPayMethod());
		assertEquals(server.order(r.getOrderId()).qrCode, r.getQrCodeUrl());
		assertEquals(300, r.getAmount());
		assertEquals("", r.getLargeQrCodeUrl());

		// no amount: the platform refuses, the merchant gets state 0 and no order
		r = qrcode(Fixtures.order("R3", 0, PayMethod.UPAY_ALIPAY));
		assertEquals(0, r.getState());
		assertEquals(-1, r.getAmount());
		assertEquals(2, server.orders().size());
	}
}
