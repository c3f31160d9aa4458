/*
 * Drives the cashier flow of the payment SDK under Robolectric against the stub PlatformServer.
 * Each test asks UpayTask to check out or revoke, then builds by hand every screen the previous
 * one started: the host starts MainActivity, which starts the pay screen, which starts the scan
 * screen. open builds each child, and close hands a finished screen's result back up the same
 * chain. The merchant's answer reaches the test only through the results list, so tests wait on
 * that list after the last close. The last test builds the scan screen on its own and reads its
 * finishing result directly, to pin down its input rules.
 */
package cn.brisatix.upay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import cn.brisatix.upay.dialog.InputDialog;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import stubs.server.PlatformServer;
import zenravex.CaptureActivity;

/** Alipay and WeChat checkout with the scan screen, their revoke, and the scan screen itself. */
@RunWith(RobolectricTestRunner.class)
public class MobilePayTest {
	/**
	 * Both codes are 18 digits; scanScreenInputRules shows that the WeChat scan screen takes an
	 * 18-digit entry as complete.
	 */
	private static final String ALI_CODE = "281234567890121234", WX_CODE = "134567890123456789";
	private PlatformServer server;
	private Activity host;
	private UpayTask task;
	private MainActivity main;
	private Activity pay;
	/**
	 * Filled by the merchant callback given to checkout and revoke; launch clears it, so index 0
	 * is the current call's result.
	 */
	private final List<UpayResult> results = new ArrayList<>();

	@Before
	public void setUp() {
		server = Fixtures.platform();
		host = Fixtures.host();
		task = Fixtures.upayTask(host);
		task.initUpay(Fixtures.STORE_ID, Fixtures.APP_ID, Fixtures.APP_KEY);
		// initUpay loads the store in the background, so every test waits up to 10 s for it before
		// checking out.
		Wait.until(() -> task.store != null, 10000);
	}

	/** The child activity the parent started for a result, as the framework would start it. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity parent) throws Exception {
		// Takes only activities started for a result, so this fails if the parent started its
		// child with a plain startActivity.
		Intent i = shadowOf(parent).getNextStartedActivityForResult().intent;
		// setup() takes the child through create, start and resume, so its views can be found and
		// clicked.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** A finished child's result back to its parent. */
	private static void close(Activity child, Activity parent) {
		// Passing on a result from a screen that has not called finish would hide a screen that
		// never closed.
		assertTrue(child.isFinishing());
		// The child's own intent is passed so that the parent's shadow can match it to the pending
		// request and its request code.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** UpayTask.checkout / revoke as the merchant calls it, down to the pay screen. */
	private void launch(OrderInfo o, boolean checkout) throws Exception {
		results.clear();
		if (checkout) {
			task.checkout(o, results::add);
		} else {
			task.revoke(o, results::add);
		}
		// The host starts MainActivity without asking for a result, unlike the later steps, hence
		// getNextStartedActivity rather than open.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		pay = open(main);
		// Every order the tests launch carries 1250 cents, shown as 12.50, so an order with
		// another amount would fail here.
		assertEquals("12.50", text(pay, R.id.tvAmount));
	}

	private CaptureActivity checkout(PayMethod m) throws Exception {
		launch(Fixtures.order("M-" + m, 1250, m), true);
		return open(pay);
	}

	/** The pay screen shows its outcome; OK returns it to the merchant. */
	private UpayResult outcome(String shown) {
		// Success and failure both end on the llResult panel; the 15 s wait covers the platform
		// round trip.
		Wait.until(() -> pay.findViewById(R.id.llResult).getVisibility() == View.VISIBLE, 15000);
		assertEquals(shown, text(pay, R.id.tvResult));
		pay.findViewById(R.id.btnOk).performClick();
		// Clicking OK must finish the pay screen, which close asserts before it passes the result
		// to MainActivity, which then calls back the merchant.
		close(pay, main);
		Wait.until(() -> !results.isEmpty(), 5000);
		return results.get(0);
	}

	private UpayResult scanned(CaptureActivity scan, String shown) {
		// The scan screen's result goes to the pay screen first; only then does the pay screen
		// talk to the platform and show its outcome.
		close(scan, pay);
		return outcome(shown);
	}

	@Test
	public void alipayCheckoutPaysTheCodeTypedOnTheScanScreen() throws Exception {
		CaptureActivity scan = checkout(PayMethod.UPAY_ALIPAY);
		assertEquals("支付宝", text(scan, R.id.tvTitle));
		// btnToScanPage switches to the keyboard page; setting the full 18-digit code ends the
		// scan without an Enter key.
		scan.findViewById(R.id.btnToScanPage).performClick();
		((EditText) scan.findViewById(R.id.etInput)).setText(ALI_CODE);
		UpayResult r = scanned(scan, "支付成功");
		PlatformServer.Order o = server.orders().get(0);
		// The callback's order id and time must equal the platform order's serial and creation
		// time, and the account comes back masked.
		assertEquals(Arrays.asList(1, 1250L, "138****1234", PayMethod.UPAY_ALIPAY, o.orderSn, o.ctime),
				Arrays.asList(r.getState(), r.getAmount(), r.getAccount(), r.getPayMethod(), r.getOrderId(), r.getTime()));
		assertEquals(Arrays.asList(1, ALI_CODE, "M-UPAY_ALIPAY", "op1"), Arrays.asList(o.status, o.dynamicId, o.orderId, o.operator));
	}

	@Test
	public void wechatCheckoutPaysTheCodeDecodedFromACameraFrame() throws Exception {
		// A back-facing camera at index 0 must be registered before the scan screen opens, or
		// there is no camera for it to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		CaptureActivity scan = checkout(PayMethod.UPAY_WEIXIN);
		assertEquals("微信", text(scan, R.id.tvTitle));
		SurfaceView preview = scan.findViewById(R.id.capture_preview);
		// Calling surfaceCreated on every registered callback is what makes the screen open the
		// camera and start the preview checked below.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		Camera camera = cameraOf(scan);
		assertTrue(shadowOf(camera).isPreviewing());
		// The sensor frame is landscape while the screen is portrait, so the preview is turned 90
		// degrees.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		shadowOf(camera).invokePreviewCallback(frame(WX_CODE));
		// Decoding finishes the screen asynchronously, so the test waits rather than closing at
		// once.
		Wait.until(scan::isFinishing, 5000);
		UpayResult r = scanned(scan, "支付成功");
		assertEquals(Arrays.asList(1, 1250L, PayMethod.UPAY_WEIXIN, WX_CODE), Arrays.asList(r.getState(), r.getAmount(),
				r.getPayMethod(), server.order(r.getOrderId()).dynamicId));
		// A WeChat account comes back as "o" followed by 27 lowercase hex digits, not masked like
		// the Alipay one.
		assertTrue(r.getAccount().matches("o[0-9a-f]{27}"));
	}

	private static Camera cameraOf(CaptureActivity scan) throws Exception {
		// The camera the screen opened is read from the private field "camera" of its camera
		// manager, so renaming that field breaks this helper.
		java.lang.reflect.Field f = scan.getCameraManager().getClass().getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(scan.getCameraManager());
	}

	/** An NV21 640x480 frame (the sensor's landscape size) with a QR code turned a quarter in its middle. */
	private static byte[] frame(String code) throws Exception {
		int w = 640, h = 480, size = 200;
		// NV21 holds w*h luminance bytes followed by w*h/2 chroma bytes: 640*480*3/2 = 460800.
		// Filling every byte with 0xff gives a white frame.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Module (x, y) lands at row 140 + 199 - x and column 220 + y, a quarter turn.
				// Module (0, 0) goes to row 339, column 220, and the 200x200 code covers rows 140
				// to 339 and columns 220 to 419 of the luminance plane. Dark modules are 0 and
				// light ones 0xff.
				nv21[((h - size) / 2 + size - 1 - x) * w + (w - size) / 2 + y] = m.get(x, y) ? 0 : (byte) 0xff;
			}
		}
		return nv21;
	}

	@Test
	public void revokeOfAlipayAndWechatCallsBackRevoked() throws Exception {
		// Every pay method except UPAY_FENVETIX is paid through the scan screen and then revoked
		// twice.
		for (PayMethod m : PayMethod.values()) {
			if (m == PayMethod.UPAY_FENVETIX) {
				continue;
			}
			CaptureActivity scan = checkout(m);
			// Takes the manual input dialog: the code is typed into etCode and confirmed with the
			// dialog's right button.
			scan.findViewById(R.id.btnInput).performClick();
			InputDialog d = (InputDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.etCode)).setText(m == PayMethod.UPAY_ALIPAY ? ALI_CODE : WX_CODE);
			d.findViewById(R.id.dialog_btn_right).performClick();
			// A new order with the same merchant id and amount, carrying the platform order id
			// from the checkout, is what revoke is given.
			OrderInfo o = Fixtures.order("M-" + m, 1250, m);
			o.setTransactionId(scanned(scan, "支付成功").getOrderId());

			launch(o, false);
			UpayResult r = outcome("撤销成功");
			assertEquals(Arrays.asList(2, 1250L, m, o.getTransactionId()),
					Arrays.asList(r.getState(), r.getAmount(), r.getPayMethod(), r.getOrderId()));
			// A revoke reports state 2 to the merchant and leaves the platform order at status 2.
			assertEquals(2, server.order(o.getTransactionId()).status);
			// the platform refuses a second revoke
			launch(o, false);
			assertEquals(0, outcome("订单状态不允许撤销").getState());
		}
	}

	@Test
	public void cancelRefusedCodeOrClosedOrderCallsBackAnError() throws Exception {
		CaptureActivity scan = checkout(PayMethod.UPAY_WEIXIN);
		// Cancelling the scan finishes the scan screen and, with no outcome panel shown, the pay
		// screen too, so both are closed directly without outcome.
		scan.findViewById(R.id.btnCancel).performClick();
		close(scan, pay);
		close(pay, main);
		Wait.until(() -> !results.isEmpty(), 5000);
		// A cancel reports state 0 and amount -1.
		assertEquals(Arrays.asList(0, -1L), Arrays.asList(results.get(0).getState(), results.get(0).getAmount()));
		// an Alipay code on WeChat is refused; a code the platform closes ends waiting
		String[][] cases = { { ALI_CODE, "付款码无效" }, { "131234567890120000", "订单已关闭" } };
		for (String[] c : cases) {
			scan = checkout(PayMethod.UPAY_WEIXIN);
			scan.findViewById(R.id.btnToScanPage).performClick();
			((EditText) scan.findViewById(R.id.etInput)).setText(c[0]);
			// Each case fails with state 0 and amount -1; launch cleared the list, so get(0) is
			// this case's result.
			assertEquals(Arrays.asList(0, -1L), Arrays.asList(scanned(scan, c[1]).getState(), results.get(0).getAmount()));
		}
	}

	private static CaptureActivity scanScreen() {
		// Built on its own with no parent, so its result is read from its shadow and not passed
		// on.
		Intent i = new Intent().putExtra(CaptureActivity.ARG_PAY_TYPE, CaptureActivity.ARG_PAY_TYPE_WECHAT);
		return Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
	}

	/** Typed a character at a time, as a keyboard or a scanner gun does; the screen's answer, or null while it waits. */
	private static String type(CaptureActivity scan, String keys) {
		EditText input = scan.findViewById(R.id.etInput);
		for (char c : keys.toCharArray()) {
			// Appending one character at a time fires the input's change listeners once per
			// character, as a scanner gun's keystrokes would; a single setText fires them once.
			input.append(String.valueOf(c));
		}
		return answer(scan);
	}

	private static String answer(CaptureActivity scan) {
		Intent r = shadowOf(scan).getResultIntent();
		// Joins the result code and scan text as "code:text". The result intent is read only once
		// the screen is finishing, so a screen still waiting gives null.
		return scan.isFinishing() ? r.getIntExtra(CaptureActivity.ARG_RESULT_CODE, 0) + ":" + r.getStringExtra(CaptureActivity.ARG_SCAN_RESULT) : null;
	}

	@Test
	public void scanScreenInputRules() {
		CaptureActivity s = scanScreen();
		s.findViewById(R.id.btnToScanPage).performClick();
		// 17 digits leave the screen waiting; the 18th below completes it with code 200.
		assertNull(type(s, "13456789012345678"));
		assertEquals("200:" + WX_CODE, type(s, "9"));
		// the keyboard page is remembered; a scanner gun's trailing non-digit ends the code before it
		s = scanScreen();
		assertEquals(View.VISIBLE, s.findViewById(R.id.scannerPage).getVisibility());
		// 16 digits and a newline end the code at the newline, which is left out of the answer.
		assertEquals("200:2512345678901234", type(s, "2512345678901234\n"));
		// the Enter key sends what is typed so far
		s = scanScreen();
		type(s, "25123");
		// Enter sends the 5 digits typed so far, though they are shorter than a full code.
		s.findViewById(R.id.etInput).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("200:25123", answer(s));
		// an empty input dialog stays open
		s = scanScreen();
		s.findViewById(R.id.btnInput).performClick();
		InputDialog d = (InputDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_btn_right).performClick();
		// Confirming an empty dialog leaves the dialog showing and the screen not finishing.
		assertTrue(d.isShowing());
		assertNull(answer(s));
		// the cancel button and the back key cancel
		s.findViewById(R.id.btnCancelScan).performClick();
		// A cancel gives code 400 with an empty scan text.
		assertEquals("400:", answer(s));
		s = scanScreen();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("400:", answer(s));
	}
}
