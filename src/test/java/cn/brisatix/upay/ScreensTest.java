/*
 * Opens each screen through Robolectric with the intent its caller would send, and asserts which
 * layout was chosen and which views are visible. padAndPhone repeats each check under pad
 * (xlarge-land) and phone (normal-port) qualifiers. cashier() prepares a task holding a parsed
 * store, runs checkout and opens the MainActivity it starts; cashierSends taps one of its views
 * and returns the intent that results. Every controller goes into opened so closeAll can tear it
 * down. The UpayTask singleton is cleared before each test so no task or store carries over.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvetix.mpos.sdk.connect.HttpClientFactory;
import com.fenvetix.mpos.sdk.transaction.TransactionRecord;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.NoticeDialog;
import com.fenvetix.signature.SignatureActivityLan;
import com.fenvetix.signature.SignatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.InputDialog;
import cn.brisatix.upay.dialog.TicketDialog;
import cn.brisatix.upay.dialog.UpayAlertDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.testing.Wait;
import zenravex.CaptureActivity;

/** Each screen opens from its caller's intent, on a pad and on a phone, with its views in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Collects every controller from open, including both passes of padAndPhone, for teardown in
	 * closeAll.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	interface Check {
		void run(boolean pad) throws Exception;
	}

	@Before
	public void resetTask() throws Exception {
		// Clears the private static instance so getInstance builds a new task for this test's
		// merchant activity, instead of reusing an earlier one and its store.
		Field f = UpayTask.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void closeAll() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	private static void padAndPhone(Check check) throws Exception {
		// The qualifiers are set before each pass, so activities opened in the check get the
		// matching resources; run gets true only for the pad pass.
		for (String q : new String[] { "xlarge-land", "normal-port" }) {
			RuntimeEnvironment.setQualifiers(q);
			check.run(q.startsWith("x"));
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setClass retargets the caller's intent at cls inside the application. The main looper is
		// idled before returning, so work posted during setup has run.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls));
		opened.add(c);
		c.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private static void shown(Activity a, int... ids) {
		for (int id : ids) {
			View v = a.findViewById(id);
			// The resource entry name is the failure message, naming the view that is missing or
			// hidden.
			assertNotNull(a.getResources().getResourceEntryName(id), v);
			assertTrue(a.getResources().getResourceEntryName(id), v.isShown());
		}
	}

	private static void shown(Dialog d, int... ids) {
		assertTrue(d.isShowing());
		for (int id : ids) {
			assertTrue(d.getContext().getResources().getResourceEntryName(id), d.findViewById(id).isShown());
		}
	}

	/** The cashier screen as UpayTask.checkout (no pay method) opens it, after initUpay stored the store. */
	private MainActivity cashier() throws Exception {
		Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
		UpayTask task = UpayTask.getInstance(merchant);
		// The store is parsed from JSON, as initUpay would have stored it. checkout with no pay
		// method and a null callback then starts MainActivity from the merchant activity.
		task.store = Store.parseStore("{\"brisatix_store_id\":\"S1\",\"brisatix_appid\":\"A1\",\"brisatix_appkey\":\"K1\","
				+ "\"store_name\":\"一号店\",\"lkl_appid\":\"L1\",\"lkl_appkey\":\"LK\",\"lkl_mpos_username\":\"u\","
				+ "\"lkl_mpos_password\":\"p\",\"lkl_merchant_name\":\"测试商户\",\"lkl_manager_password\":\"123456\"}");
		OrderInfo order = new OrderInfo();
		order.setOrderId("L20240001");
		order.setMerchantId("S1");
		order.setAppId("A1");
		order.setAppKey("K1");
		order.setOperator("op1");
		order.setSubject("商品");
		// 1250 appears on the cashier screen as "12.50".
		order.setAmount(1250);
		order.setCurType("156");
		task.checkout(order, null);
		return open(MainActivity.class, shadowOf(merchant).getNextStartedActivity());
	}

	/** The intent the cashier screen sends when the view is tapped. */
	private Intent cashierSends(String viewName) throws Exception {
		MainActivity main = cashier();
		// The view id is resolved from its name at run time, so callers pass plain names like
		// "settings".
		main.findViewById(main.getResources().getIdentifier(viewName, "id", main.getPackageName())).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void cashierScreen() throws Exception {
		padAndPhone(pad -> {
			MainActivity main = cashier();
			// padLayout must follow the qualifier pass: true under xlarge-land, false under
			// normal-port.
			assertEquals(pad, main.padLayout);
			assertFalse(main.isFinishing());
			shown(main, R.id.mainView, R.id.etAmount, R.id.checkoutMpos, R.id.checkoutMobile, R.id.checkoutWeChat,
					R.id.settings, R.id.queryAmount, R.id.btnFinish);
			assertEquals("12.50", ((TextView) main.findViewById(R.id.etAmount)).getText().toString());
			assertEquals(View.GONE, main.findViewById(R.id.llProgress).getVisibility());
		});
	}

	@Test
	public void settingsWithBothTabs() throws Exception {
		padAndPhone(pad -> {
			SettingsActivity settings = open(SettingsActivity.class, cashierSends("settings"));
			assertEquals(pad, settings.padLayout);
			assertEquals("一号店", ((TextView) settings.findViewById(R.id.tvStoreName)).getText().toString());
			shown(settings, R.id.radioGroup, R.id.rbPos, R.id.rbPrinter, R.id.btnBack, R.id.imgRefresh, R.id.lvDevices);
			// the printer tab tapped within the second before the reader tab's first scan
			((RadioButton) settings.findViewById(R.id.rbPrinter)).setChecked(true);
			// Two seconds of main-looper time let any delayed reader scan run, yet the printer
			// list stays hidden until the toggle is tapped.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(View.GONE, settings.findViewById(R.id.llBlueTooth).getVisibility());
			settings.findViewById(R.id.tbPrinter).performClick(); // the toggle shows the printer list
			shown(settings, R.id.tbPrinter, R.id.llBlueTooth, R.id.lvDevices);
			assertTrue(settings.findViewById(R.id.lvDevices) instanceof ListView);
		});
	}

	@Test
	public void cardScreenForBalance() throws Exception {
		padAndPhone(pad -> {
			Intent query = cashierSends("queryAmount");
			assertEquals(MposActivity.class.getName(), query.getComponent().getClassName());
			MposActivity mpos;
			// The HttpClientFactory monitor is held while the screen's views are checked.
			synchronized (HttpClientFactory.class) {// the reader's login waits until the screen is read
				mpos = open(MposActivity.class, query);
				assertEquals(pad, mpos.padLayout);
				shown(mpos, R.id.mainView, R.id.llProgress, R.id.tvNotice, R.id.tvAmount, R.id.tvOrderTime, R.id.btnBack);
				assertEquals("12.50", ((TextView) mpos.findViewById(R.id.tvAmount)).getText().toString());
				assertEquals(View.GONE, mpos.findViewById(R.id.llError).getVisibility());
			}
			View error = mpos.findViewById(R.id.llError);// then it fails, as no server runs here
			// Once the monitor is released, the login runs and the error layout must appear within
			// 10 s.
			Wait.until(() -> error.getVisibility() == View.VISIBLE, 10000);
		});
	}

	@Test
	public void alipayAndWechatStart() throws Exception {
		String[] taps = { "checkoutMobile", "checkoutWeChat" };
		Class<?>[] screens = { AlipayActivity.class, WechatActivity.class };
		// Each tap must send its intent to the matching screen, which then has to open.
		for (int i = 0; i < 2; i++) {
			Intent sent = cashierSends(taps[i]);
			assertEquals(screens[i].getName(), sent.getComponent().getClassName());
			assertNotNull(open(screens[i].asSubclass(Activity.class), sent));
		}
	}

	@Test
	public void signaturePad() throws Exception {
		padAndPhone(pad -> {
			// trade_eigenvalue is even-length here; an odd length is tried below.
			AppSession.param.trade_eigenvalue = "0123456789ABCDEF";
			TransactionRecord trade = new TransactionRecord();
			// A twelve-digit amount string, as the trade record carries it.
			trade.stdtrnsamt = "000000001250";
			Intent sign = new Intent().putExtra("type", 0).putExtra("resType", 0).putExtra("trade", trade);
			SignatureActivityLan pad2 = open(SignatureActivityLan.class, sign);
			shown(pad2, R.id.layout, R.id.signature_notice, R.id.cancle, R.id.reset, R.id.confirm);
			View view = ((ViewGroup) pad2.findViewById(R.id.layout)).getChildAt(0);
			assertTrue(view instanceof SignatureView);
			Field text = SignatureView.class.getDeclaredField("textPaint");
			text.setAccessible(true);// the trade's watermark is drawn in signature_gray
			// textPaint is private, so its colour is read by reflection and compared with
			// 0xFF999999.
			assertEquals(0xFF999999, ((android.graphics.Paint) text.get(view)).getColor());
			AppSession.param.trade_eigenvalue = "0123456789ABCDE";// an odd length opens too
			assertNotNull(open(SignatureActivityLan.class, sign));
		});
	}

	@Test
	public void scanScreenInBothLayouts() throws Exception {
		padAndPhone(pad -> {
			CaptureActivity scan = open(CaptureActivity.class,
					new Intent().putExtra(CaptureActivity.ARG_PAY_TYPE, CaptureActivity.ARG_PAY_TYPE_WECHAT));
			shown(scan, R.id.tvTitle, R.id.tvPayType, R.id.capture_preview, R.id.capture_crop_view, R.id.capture_scan_line,
					R.id.btnCancel, R.id.btnInput, R.id.btnToScanPage);
			// The scanner page starts hidden, and the title reflects the WeChat pay type from the
			// intent.
			assertEquals(View.GONE, scan.findViewById(R.id.scannerPage).getVisibility());
			assertEquals("请顾客出示微信付款码", ((TextView) scan.findViewById(R.id.tvPayType)).getText().toString());
			// the landscape layout runs the scan line across (3dp wide), the portrait one down
			assertEquals(pad, scan.findViewById(R.id.capture_scan_line).getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT);
		});
	}

	@Test
	public void dialogs() throws Exception {
		padAndPhone(pad -> {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			int icon = R.drawable.brisatix_icon_error;
			// Null listeners are allowed, because only the views are checked here.
			Dialog[] alerts = { new UpayAlertDialog(host, icon, "完成"), new UpayAlertDialog(host, "请稍候"),
					new UpayAlertDialog(host, icon, "失败", "确定", null),
					new UpayAlertDialog(host, icon, "重试?", "是", "否", null) };
			for (Dialog d : alerts) {
				d.show();
				shown(d, R.id.dialog_img, R.id.dialog_content);
			}
			shown(alerts[2], R.id.dialog_btn_left);
			shown(alerts[3], R.id.dialog_btn_left, R.id.dialog_btn_right);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(TicketDialog.AMOUNT, "12.50");
			// The ticket dialog must show its fields even when the data map has only an amount.
			Dialog ticket = new TicketDialog(host, Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888), data);
			ticket.show();
			shown(ticket, R.id.tv_merchant_no, R.id.tv_amount, R.id.tv_time, R.id.img_signature, R.id.dialog_btn_no_print);
			Dialog input = new InputDialog(host);
			input.show();
			shown(input, R.id.etCode, R.id.dialog_btn_left, R.id.dialog_btn_right);
			NoticeDialog notice = new NoticeDialog(host, 0, "提交电子签名,请稍候...");
			notice.show();
			assertTrue(notice.isShowing());
		});
	}
}
