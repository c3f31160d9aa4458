/*
 * Runs MerchantActivity under Robolectric through one checkout built from the upay.order system
 * property and prints what appears along the way. It calls Fixtures.platform() and
 * Fixtures.front(), starts the merchant screen, whose onCreate calls initUpay, and records a
 * paired reader through AppConfig before it calls checkout. For 20 seconds it then checks every
 * known screen for activity launches, builds each launched activity and prints the visible texts
 * of its view tree, so it follows the chain of SDK screens as they open. At the end it prints the
 * last screen again and any dialog still showing, while the merchant callback prints its own line.
 * Both servers are stopped after each test.
 */
package cn.brisatix.upay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.brisatix.upay.AppConfig;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import stubs.server.FrontServer;
import stubs.server.PlatformServer;

/**
 * The start (README): the merchant app of examples/ under Robolectric, with the stand-in servers and the
 * card reader stand-in, for the order in -Dorder="PAYMETHOD AMOUNT_IN_CENTS [BUYER_CODE]" (PAYMETHOD one of
 * UPAY_ALIPAY, UPAY_WEIXIN, UPAY_FENVETIX, or - for the cashier screen; a buyer's code pays without
 * screens). It prints the screens that open with their texts, and what the merchant's callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	/**
	 * Holds the merchant activity first and then each launched screen in launch order; the polling
	 * loop scans all of them for further launches.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();

	/**
	 * JUnit runs this even when the test fails, so the servers never outlive one run.
	 */
	@After
	public void stopServers() {
		PlatformServer.stop();
		FrontServer.stop();
	}

	@Test
	public void run() throws Exception {
		// Splitting on whitespace turns "UPAY_WEIXIN 990" into payMethod UPAY_WEIXIN, amount 990
		// and no code; an unset property yields the single token "", so payMethod is null, amount
		// is 1250 and code is null.
		String[] order = System.getProperty("upay.order", "").trim().split("\\s+");
		// Both an empty first token and "-" map to null, which MerchantActivity.checkout leaves as
		// no pay method.
		String payMethod = order[0].isEmpty() || order[0].equals("-") ? null : order[0];
		// A non-numeric amount makes Long.parseLong throw, failing the test before any screen
		// starts.
		long amount = order.length > 1 ? Long.parseLong(order[1]) : 1250;
		String code = order.length > 2 ? order[2] : null;
		Fixtures.platform();
		Fixtures.front();
		System.out.println("order: payMethod=" + payMethod + " amount=" + amount + " buyerCode=" + code);

		Intent start = new Intent().putExtra(MerchantActivity.STORE_ID, Fixtures.STORE_ID)
				.putExtra(MerchantActivity.APP_ID, Fixtures.APP_ID).putExtra(MerchantActivity.APP_KEY, Fixtures.APP_KEY);
		// setup() drives the activity through create, start and resume, so initUpay has already
		// been called when this returns.
		MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class, start).setup().get();
		// The MAC and name go into the upay_config preferences under mpos_mac and mpos_name, where
		// AppConfig.getMposMac and getMposName read them back.
		AppConfig.setMposMac(merchant, "00:11:22:33:44:55", "L-C821"); // the reader paired in settings
		// Blocks until some toast has been shown, with 15000 as the limit given to Wait.until, and
		// the text is printed below.
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// The order id is "M" plus the current milliseconds, so each run sends a new merchant
		// order id.
		merchant.checkout("M" + System.currentTimeMillis(), amount, payMethod, code);
		screens.add(merchant);
		// The deadline is fixed at 20 seconds whether or not the flow finishes sooner.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Wait.until(() -> true, 0);
			Thread.sleep(200);
			// Iterates a copy because show() appends to screens while the loop is running, which
			// would otherwise break the iteration.
			for (Activity a : new ArrayList<Activity>(screens)) {
				// Robolectric removes the intent it returns here, so each launch is built exactly
				// once.
				Intent next = shadowOf(a).getNextStartedActivity();
				// Intents without a component are skipped because loadClass needs an explicit
				// class name.
				if (next != null && next.getComponent() != null) {
					show(Robolectric.buildActivity(loadClass(next), next).setup().get());
				}
			}
		}
		// More than one entry means at least one SDK screen opened; its texts are printed again to
		// show its final state.
		if (screens.size() > 1) { // the last SDK screen as it stands now
			show(screens.get(screens.size() - 1));
		}
		// Only the most recent dialog is reported, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadClass(Intent intent) throws ClassNotFoundException {
		// The cast is unchecked; a class name that cannot be loaded throws ClassNotFoundException
		// and fails the run.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private void show(Activity screen) {
		// The contains check keeps the final re-show of an already listed screen from adding it
		// twice.
		if (!screens.contains(screen)) {
			screens.add(screen);
		}
		Wait.until(() -> true, 0);
		System.out.println("screen: " + screen.getClass().getSimpleName() + " " + texts(screen.getWindow().getDecorView()));
	}

	/**
	 * Collects texts depth first in view-tree order, taking only TextViews (buttons included, as
	 * they extend TextView) that are shown with all their ancestors and have non-empty text.
	 */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
