package cn.brisatix.upay.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.brisatix.upay.AppConfig;
import cn.brisatix.upay.MainActivity;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.R;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.UpayTask;
import cn.brisatix.upay.mpos.MposActivity;
import com.fenvetix.mpos.sdk.transaction.TradeManager;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.signature.SignatureActivityLan;

/**
 * A card trade as the merchant app and the cashier run it: UpayTask → MainActivity → MposActivity →
 * signature pad → receipt → MainActivity → the merchant's callback. The constructor sets up both
 * servers (Fixtures), a fresh reader and trade manager, initUpay done and the reader paired.
 */
public final class CardFlow {
	public static final String READER_MAC = "00:11:22:33:44:01";
	public final Activity host = Fixtures.host();
	public final UpayTask task;
	public final List<UpayResult> results = new CopyOnWriteArrayList<UpayResult>();
	public MainActivity main;
	public MposActivity mpos;
	public SignatureActivityLan pad;
	private Intent mposIntent, padIntent;
	private final List<ActivityController<SignatureActivityLan>> pads = new ArrayList<ActivityController<SignatureActivityLan>>();

	public CardFlow() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Fixtures.platform();
		Fixtures.front();
		Constructor<TradeManager> c = TradeManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		Fixtures.setStatic(TradeManager.class, "instance", c.newInstance());
		AppSession.user = new AppSession.User();
		AppSession.param = new AppSession.Param();
		task = Fixtures.upayTask(host);
		task.initUpay(Fixtures.STORE_ID, Fixtures.APP_ID, Fixtures.APP_KEY);
		final Field store = UpayTask.class.getDeclaredField("store");
		store.setAccessible(true);
		Wait.until(() -> get(store, task) != null, 10000);
		AppConfig.setMposMac(host, READER_MAC, "L-01");
	}

	/** The merchant checks out by card; MainActivity and the MposActivity it starts are opened. */
	public MposActivity checkout(long amount) throws Exception {
		task.checkout(Fixtures.order("M-" + amount, amount, PayMethod.UPAY_FENVETIX), results::add);
		return open();
	}

	/** Opens the MainActivity the host started and the MposActivity that MainActivity starts. */
	public MposActivity open() {
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		mposIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		mpos = Robolectric.buildActivity(MposActivity.class, mposIntent).setup().get();
		return mpos;
	}

	public String notice() {
		return ((TextView) mpos.findViewById(R.id.tvNotice)).getText().toString();
	}

	public String error() {
		return ((TextView) mpos.findViewById(R.id.tvErrorMsg)).getText().toString();
	}

	/** Runs the main looper until MposActivity has left this progress step. */
	public void untilPast(final String text) {
		Wait.until(() -> !notice().equals(text), 20000);
	}

	/** Runs until MposActivity shows an error panel (the trade failed). */
	public void untilError() {
		Wait.until(() -> mpos.findViewById(R.id.llError).getVisibility() == View.VISIBLE, 20000);
	}

	/** Runs until MposActivity starts the signature pad, then opens it. */
	public SignatureActivityLan pad() {
		Wait.until(() -> {
			ShadowActivity.IntentForResult next = shadowOf(mpos).peekNextStartedActivityForResult();
			return next != null && next.intent.getComponent().getClassName().equals(SignatureActivityLan.class.getName());
		}, 20000);
		padIntent = shadowOf(mpos).getNextStartedActivityForResult().intent;
		ActivityController<SignatureActivityLan> c = Robolectric.buildActivity(SignatureActivityLan.class, padIntent).setup();
		pads.add(c);
		return pad = c.get();
	}

	/** A stroke across the pad's SignatureView. */
	public void draw() {
		View view = ((ViewGroup) pad.findViewById(R.id.layout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 20 + 60 * i, 30 + 20 * i, 0));
		}
	}

	/** Signs and confirms; runs until the pad has finished (upload done). */
	public void sign() {
		draw();
		pad.findViewById(R.id.confirm).performClick();
		Wait.until(pad::isFinishing, 20000);
	}

	/** What the pad's 120 s countdown sends when it reaches 0 (a timeout); runs until the pad finishes. */
	public void padTimesOut() throws Exception {
		Field f = SignatureActivityLan.class.getDeclaredField("handler");
		f.setAccessible(true);
		((Handler) f.get(pad)).sendEmptyMessage(0);
		Wait.until(pad::isFinishing, 20000);
	}

	/** Hands the finished pad's result back to MposActivity. */
	public void padToMpos() {
		shadowOf(mpos).receiveResult(padIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	/** The receipt dialog's OK (no print) button; MposActivity then finishes. */
	public void receiptOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_no_print).performClick();
	}

	/** MposActivity's result goes to MainActivity; runs until it has passed it on to the merchant. */
	public List<UpayResult> toMerchant() {
		shadowOf(main).receiveResult(mposIntent, shadowOf(mpos).getResultCode(), shadowOf(mpos).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	/** Closes the signature pads (their 120 s countdown would reverse a later trade). */
	public void close() {
		for (ActivityController<SignatureActivityLan> c : pads) {
			c.destroy();
		}
		pads.clear();
	}

	private static Object get(Field f, Object target) {
		try {
			return f.get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
