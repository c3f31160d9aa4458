/*
 * Drives the cashier screen and the Bluetooth settings under Robolectric. The first half starts
 * MainActivity from the intent that UpayTask.checkout leaves on the host. It clicks the buttons
 * and checks the intents they start, the results fed back to the merchant callback and the error
 * dialogs for bad starts. The second half plays Bluetooth devices through Robolectric's adapter
 * and device shadows, sending discovery and bond broadcasts by hand. It then checks the device
 * list, the chosen device and what AppConfig stores. setUp must clear the UpayTask singleton
 * before anything calls getInstance.
 */
package cn.brisatix.upay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.setting.BluetoothPairFragment;
import cn.brisatix.upay.testing.Wait;

/** The cashier screen, reader pairing and printer pairing. */
@RunWith(RobolectricTestRunner.class)
public class CashierSettingsTest {
	private Activity host;
	/**
	 * Merchant callbacks collect here; callers pass results::add.
	 */
	private final List<UpayResult> results = new ArrayList<>();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() throws Exception {
		// The static instance is reset so getInstance builds a task for this test's host, rather
		// than returning one left by an earlier test together with its store.
		Field f = UpayTask.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private UpayTask task(boolean withStore) {
		UpayTask task = UpayTask.getInstance(host);
		if (withStore) {
			// Only with this store does checkout pass the store check; task(false) leads to the
			// validation error in badStartShowsErrorAndCallsBackUnpaid.
			task.store = Store.parseStore("{\"brisatix_store_id\":\"s1\",\"brisatix_appid\":\"a1\",\"brisatix_appkey\":\"k1\",\"store_name\":\"Tea House\"}");
		}
		return task;
	}

	/**
	 * Fills every field that checkout needs, so a test can blank one of them and expect its own
	 * error.
	 */
	private OrderInfo order(String storeId) throws Exception {
		OrderInfo o = new OrderInfo();
		o.setMerchantId(storeId);
		o.setAppId("a1");
		o.setAppKey("k1");
		o.setOrderId("M-100");
		o.setOperator("op1");
		o.setSubject("tea");
		o.setAmount(1250);
		return o;
	}

	/** The merchant calls checkout with no pay method; the cashier screen opens. */
	private MainActivity openCashier() throws Exception {
		task(true).checkout(order("s1"), results::add);
		Intent started = shadowOf(host).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		// 1250 cents show as 12.50.
		assertEquals("12.50", ((TextView) main.findViewById(R.id.etAmount)).getText().toString());
		return main;
	}

	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void cardButtonPairsReaderFirstThenChecksOutAndCallsBack() throws Exception {
		MainActivity main = openCashier();
		main.findViewById(R.id.checkoutMpos).performClick();
		ShadowActivity.IntentForResult s = shadowOf(main).getNextStartedActivityForResult();
		// With no reader stored, the card button first opens SettingsActivity for a result with
		// request code 9.
		assertEquals(9, s.requestCode);
		Intent settings = s.intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		AppConfig.setMposMac(main, "00:11:22:33:44:01", "L-01");
		// The cashier goes by the stored reader, not by the result code: with a MAC saved, even
		// RESULT_CANCELED continues to MposActivity, while without one the next test shows it
		// finishes.
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Intent mpos = shadowOf(main).getNextStartedActivity();
		assertEquals(MposActivity.class.getName(), mpos.getComponent().getClassName());
		assertEquals("checkout", mpos.getStringExtra("category"));
		assertEquals(1250, mpos.getLongExtra("amount", 0));
		assertEquals("M-100", mpos.getStringExtra("linkOrderId"));
		assertEquals("op1", mpos.getStringExtra("operId"));
		// The store travels as a Serializable extra under arg_store.
		assertEquals("Tea House", ((Store) mpos.getSerializableExtra("arg_store")).getStore_name());

		Intent paid = new Intent().putExtra("orderId", "P-1").putExtra("amount", 1250L).putExtra("state", 1)
				.putExtra("payMethod", "UPAY_FENVETIX").putExtra("voucherNo", "000012");
		// Result code 4 with these extras plays the card screen's answer; the cashier turns them
		// into an UpayResult and the payMethod string into the enum, and the callback is waited
		// for because it may come later.
		shadowOf(main).receiveResult(mpos, 4, paid);
		Wait.until(() -> !results.isEmpty(), 2000);
		UpayResult r = results.get(0);
		assertEquals(1, r.getState());
		assertEquals(1250, r.getAmount());
		assertEquals("P-1", r.getOrderId());
		assertEquals(PayMethod.UPAY_FENVETIX, r.getPayMethod());
		// Reporting the result also closes the cashier.
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsLeftWithoutReaderClosesCashierOnce() throws Exception {
		MainActivity main = openCashier();
		main.findViewById(R.id.checkoutMpos).performClick();
		ShadowActivity.IntentForResult s = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(s.intent, Activity.RESULT_CANCELED, null);
		// the latest start (the list is last-first) is not a second settings screen
		assertNotEquals(9, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		// A cancel with no reader stored finishes the cashier instead of opening settings again.
		assertTrue(main.isFinishing());
	}

	@Test
	public void otherButtonsOpenTheirScreens() throws Exception {
		MainActivity main = openCashier();
		AppConfig.setMposMac(main, "00:11:22:33:44:01", "L-01");
		// Each row pairs a button with the screen it must open; both screens get the same order
		// extras.
		for (Object[] c : new Object[][] { { R.id.checkoutMobile, AlipayActivity.class },
				{ R.id.checkoutWeChat, WechatActivity.class } }) {
			Intent i = click(main, (Integer) c[0]);
			assertEquals(((Class<?>) c[1]).getName(), i.getComponent().getClassName());
			assertEquals("checkout", i.getStringExtra("category"));
			assertEquals(1250, i.getLongExtra("amount", 0));
			assertEquals("tea", i.getStringExtra("subject"));
			assertEquals("M-100", i.getStringExtra("linkOrderId"));
			assertNotNull(i.getSerializableExtra("arg_store"));
		}
		Intent settings = click(main, R.id.settings);
		// The settings screen receives the store name as an extra and shows it.
		assertEquals("Tea House", settings.getStringExtra("store_name"));
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		assertEquals("Tea House", ((TextView) sa.findViewById(R.id.tvStoreName)).getText().toString());

		Intent query = click(main, R.id.queryAmount);
		assertEquals(MposActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("query", query.getStringExtra("category"));
		// Opening the balance inquiry leaves the cashier running; only btnFinish closes it, and
		// leaving that way sends no callback.
		assertFalse(main.isFinishing());
		main.findViewById(R.id.btnFinish).performClick();
		assertTrue(main.isFinishing());
		assertTrue(results.isEmpty());
	}

	/**
	 * Each bad start must show its message in a dialog, call back once with state 0, and finish
	 * within two seconds of main-looper time. It must also start no further screen and address
	 * every broadcast to this app's own package.
	 */
	private void assertStartFails(Intent start, String error) {
		// Cleared first, since one test calls this several times and counts results per start.
		results.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(error, ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
		Wait.until(() -> !results.isEmpty(), 2000);
		assertEquals(0, results.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.isFinishing());
		assertEquals(1, results.size());
		assertNull(shadowOf(main).getNextStartedActivity());// and no payment starts
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertEquals(host.getPackageName(), sent.getPackage());// the result is for this app only
	}

	/** The merchant's checkout intent for this pay method, without one of its extras. */
	private Intent without(String extra) throws Exception {
		// Built through checkout with UPAY_ALIPAY, so every other extra stays as the merchant call
		// set it.
		OrderInfo o = order("s1");
		o.setPayMethod(PayMethod.UPAY_ALIPAY);
		task(true).checkout(o, results::add);
		Intent start = shadowOf(host).getNextStartedActivity();
		start.removeExtra(extra);
		return start;
	}

	@Test
	public void badStartShowsErrorAndCallsBackUnpaid() throws Exception {
		UpayTask task = task(false);
		task.checkout(order("s1"), results::add);
		assertStartFails(shadowOf(host).getNextStartedActivity(), "验证失败，请检查app_id,app_key,store_id是否正确");
		// task(true) puts the store on the same singleton task, so the later starts fail on their
		// own fields rather than on the store check.
		task(true);
		// MainActivity started straight from the host with only an amount extra counts as an
		// illegal start.
		assertStartFails(new Intent(host, MainActivity.class).putExtra("amount", 5L), "非法启动...");
		task.checkout(order(""), results::add);
		assertStartFails(shadowOf(host).getNextStartedActivity(), "storeId不能为空");
		OrderInfo noApp = order("s1");
		noApp.setAppId("");
		task.checkout(noApp, results::add);
		assertStartFails(shadowOf(host).getNextStartedActivity(), "appId不能为空");
		OrderInfo noSign = order("s1");
		noSign.setAppKey(null);
		task.checkout(noSign, results::add);
		// A null app key is reported as the missing sign.
		assertStartFails(shadowOf(host).getNextStartedActivity(), "sign不能为空");
		assertStartFails(without("amount"), "缺少mAmount");
		assertStartFails(without("operId"), "未设置operator参数");
	}

	// ---- settings: Bluetooth devices played by Robolectric's shadows

	private BluetoothDevice device(String mac, String name) {
		// getRemoteDevice gives the shadowed device for this MAC, and the name is set on its
		// shadow.
		BluetoothDevice d = adapter.getRemoteDevice(mac);
		shadowOf(d).setName(name);
		return d;
	}

	private void bonded(BluetoothDevice... ds) {
		// Replaces the whole bonded set, so later calls must name every device that is still
		// bonded.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ds)));
	}

	private static void send(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// Idling the main looper runs the receivers before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void found(BluetoothDevice d) {
		send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
	}

	/** Settings open on the POS tab; its first scan starts a second later. */
	private SettingsActivity openSettings() {
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return sa;
	}

	private static List<String> names(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvDevices);
		List<String> names = new ArrayList<>();
		// Adapter items are the BluetoothDevice objects themselves.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((BluetoothDevice) lv.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static void tap(Activity a, String name) {
		ListView lv = (ListView) a.findViewById(R.id.lvDevices);
		int pos = names(a).indexOf(name);
		lv.performItemClick(null, pos, pos);
	}

	private static String chosen(Activity a) {
		// Null when the chosen-device row is hidden.
		return a.findViewById(R.id.rlChosen).getVisibility() == View.VISIBLE
				? ((TextView) a.findViewById(R.id.tvChosen)).getText().toString() : null;
	}

	@Test
	public void posTabPairsReaderStoresAndShowsIt() {
		BluetoothDevice old = device("00:11:22:33:44:01", "L-01");
		bonded(old);
		SettingsActivity sa = openSettings();
		assertTrue(adapter.isEnabled());
		// The bonded reader is listed at once, but nothing is chosen yet.
		assertEquals(Arrays.asList("L-01"), names(sa));
		assertNull(chosen(sa));

		BluetoothDevice fresh = device("00:11:22:33:44:02", "L-02");
		found(fresh);
		assertEquals(Arrays.asList("L-01", "L-02"), names(sa));
		// Lets the device's bond request succeed, so tapping it starts pairing and shows a dialog.
		shadowOf(fresh).setCreatedBond(true);
		tap(sa, "L-02");
		Dialog pairing = ShadowDialog.getLatestDialog();
		assertTrue(pairing.isShowing());
		// Bonding is completed by hand: the bonded set, the bond state and the
		// ACTION_BOND_STATE_CHANGED broadcast must all agree before the dialog closes and the MAC
		// is saved.
		bonded(old, fresh);
		shadowOf(fresh).setBondState(BluetoothDevice.BOND_BONDED);
		send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, fresh));
		Wait.until(() -> !pairing.isShowing(), 5000);
		assertEquals("L-02", chosen(sa));
		assertEquals("00:11:22:33:44:02", AppConfig.getMposMac(sa));
		// reopened, the screen shows the stored reader
		assertEquals("L-02", chosen(openSettings()));
	}

	@Test
	public void listKeepsNamesStartingWithLOnceAndPairedOneIsChosenAtOnce() {
		BluetoothDevice reader = device("00:11:22:33:44:01", "L-01");
		bonded(reader, device("00:11:22:33:44:09", "Headset"));
		SettingsActivity sa = openSettings();
		found(device("00:11:22:33:44:02", "L-02"));
		found(device("00:11:22:33:44:02", "L-02"));
		found(device("00:11:22:33:44:01", "L-01"));
		found(device("00:11:22:33:44:03", "Mi Band"));
		found(device("00:11:22:33:44:04", null));
		found(device("00:11:22:33:44:05", "xL-05"));
		// Only names starting with L survive, and each MAC only once: the repeated L-02, the
		// bonded L-01 found again, the null name, Headset, Mi Band and xL-05 add nothing.
		assertEquals(Arrays.asList("L-01", "L-02"), names(sa));

		Dialog before = ShadowDialog.getLatestDialog();
		tap(sa, "L-01");
		// Tapping an already bonded reader opens no pairing dialog and chooses it at once.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("L-01", chosen(sa));
		assertEquals("00:11:22:33:44:01", AppConfig.getMposMac(sa));
		assertEquals("L-01", AppConfig.getMposName(sa));
	}

	@Test
	public void failedPairingSaysSoAndScansAgain() {
		SettingsActivity sa = openSettings();
		BluetoothDevice d = device("00:11:22:33:44:02", "L-02");
		found(d);
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		adapter.cancelDiscovery();
		// Ending discovery, both by broadcast and on the adapter, stops the refresh icon's
		// animation.
		assertNull(sa.findViewById(R.id.imgRefresh).getAnimation());
		// This device was never given a created bond, so pairing cannot complete.
		tap(sa, "L-02");
		Dialog pairing = ShadowDialog.getLatestDialog();
		// Pairing gives up within 15 s, closing the dialog with a toast and saving nothing.
		Wait.until(() -> !pairing.isShowing(), 15000);
		assertEquals("配对可能失败,请到android系统蓝牙设置进行配对", ShadowToast.getTextOfLatestToast());
		assertNull(chosen(sa));
		assertNull(AppConfig.getMposMac(sa));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second later a new scan is running and the refresh icon animates again.
		assertTrue(adapter.isDiscovering());
		assertNotNull(sa.findViewById(R.id.imgRefresh).getAnimation());
	}

	@Test
	public void pairingAnswerAfterLeavingTheScreenIsDropped() throws Exception {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		found(device("00:11:22:33:44:02", "L-02"));
		tap(c.get(), "L-02");
		Object pos = c.get().getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container);
		// The screen is fully destroyed before the pairing answer arrives.
		c.pause().stop().destroy();
		Field f = BluetoothPairFragment.class.getDeclaredField("handler");
		f.setAccessible(true);
		((Handler) f.get(pos)).sendEmptyMessage(1);// what the pairing thread sends when its time is up
		shadowOf(Looper.getMainLooper()).idle();
		// The absence of any toast shows that the late message was dropped.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printerToggleShowsListAndPairingStoresPrinter() {
		bonded(device("00:11:22:33:55:01", "BT-Printer"));
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// the printer tab at once, before the reader tab's first scan is due
		sa.findViewById(R.id.rbPrinter).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View list = sa.findViewById(R.id.llBlueTooth);
		// The printer list stays hidden until the toggle turns it on.
		assertEquals(View.GONE, list.getVisibility());
		assertNull(chosen(sa));
		sa.findViewById(R.id.tbPrinter).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("BT-Printer"), names(sa));

		tap(sa, "BT-Printer");
		assertEquals("BT-Printer", chosen(sa));
		assertEquals("BT-Printer", AppConfig.getPrinterName(sa));
		// The printer MAC lands in the upay_config preferences under printer_mac.
		assertEquals("00:11:22:33:55:01",
				sa.getSharedPreferences("upay_config", Context.MODE_PRIVATE).getString("printer_mac", null));
		sa.findViewById(R.id.tbPrinter).performClick();
		// Toggling again hides the list.
		assertEquals(View.GONE, list.getVisibility());
	}
}
