package cn.brisatix.upay.testing;

import android.app.Activity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import cn.brisatix.upay.OrderInfo;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.UpayTask;
import com.dralero.cpmpos.ReaderStandIn;
import stubs.server.FrontServer;
import stubs.server.PlatformServer;

/** The merchant the stand-in servers know, and a fresh merchant app around UpayTask. */
public final class Fixtures {
	public static final String STORE_ID = "S1001", APP_ID = "A1001", APP_KEY = "K1001", STORE_NAME = "测试门店";
	public static final String LKL_APP_ID = "L-APP", LKL_APP_KEY = "L-KEY", LKL_USER = "mpos01", LKL_PASSWORD = "pw01",
			LKL_MERCHANT = "测试商户", MANAGER_PASSWORD = "123456";
	public static final String MERCHANT_NO = "898100012340001", READER_SN = "N7900000001";

	private Fixtures() {
	}

	public static PlatformServer platform() {
		PlatformServer server = PlatformServer.start();
		server.reset();
		server.addMerchant(STORE_ID, APP_ID, APP_KEY, STORE_NAME, LKL_APP_ID, LKL_APP_KEY, LKL_USER, LKL_PASSWORD, LKL_MERCHANT,
				MANAGER_PASSWORD);
		return server;
	}

	/** The front server knows the merchant's card-reader account and its active terminal; a fresh reader. */
	public static FrontServer.Account front() {
		FrontServer.start();
		FrontServer.reset();
		FrontServer.addTerminal(READER_SN, FrontServer.ACTIVE);
		FrontServer.setManagerPassword(MERCHANT_NO, MANAGER_PASSWORD);
		ReaderStandIn.resetAll();
		ReaderStandIn.setSerialNumber(READER_SN);
		return FrontServer.addAccount(LKL_APP_ID, LKL_APP_KEY, LKL_USER, LKL_PASSWORD, MERCHANT_NO, LKL_MERCHANT);
	}

	/** An order of the merchant the servers know, as the merchant app fills it. */
	public static OrderInfo order(String orderId, long amount, PayMethod method) throws Exception {
		OrderInfo o = new OrderInfo();
		o.setMerchantId(STORE_ID);
		o.setAppId(APP_ID);
		o.setAppKey(APP_KEY);
		o.setOrderId(orderId);
		o.setOperator("op1");
		o.setSubject("tea");
		o.setAmount(amount);
		o.setPayMethod(method);
		return o;
	}

	/** A new merchant activity and a new UpayTask on it (the singleton is cleared first). */
	public static UpayTask upayTask(Activity host) {
		setStatic(UpayTask.class, "instance", null);
		return UpayTask.getInstance(host);
	}

	public static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		set(type, null, name, value);
	}

	public static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
