/*
 * Checks the offline path for card results. When the platform does not answer MposActivity's
 * upload task, the result is kept as a row in the local database, and SyncService's upload later
 * sends it and deletes the rows the platform answered. The platform stub is stopped and started to
 * create each situation. The private members involved (the RequestTask inner class, and
 * SyncService's dbHelper and uploadFrom) are reached by reflection. Orders are created while the
 * platform is up, since order needs its answer.
 */
package cn.brisatix.upay;

import static cn.brisatix.upay.bean.MsgInfo.MposCheckoutType.checkout;
import static cn.brisatix.upay.bean.MsgInfo.MposCheckoutType.refund;
import static cn.brisatix.upay.testing.Fixtures.APP_ID;
import static cn.brisatix.upay.testing.Fixtures.APP_KEY;
import static cn.brisatix.upay.testing.Fixtures.STORE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.db.FenvetixDatabaseHelper;
import cn.brisatix.upay.db.SyncService;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import cn.brisatix.upay.util.JsonUtils;
import stubs.server.PlatformServer;

/** A card result the platform did not answer is kept in shouqianba.db and uploaded by SyncService. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {
	private PlatformServer server;
	private Store store;

	@Before
	public void setUp() {
		server = Fixtures.platform();
		// The store comes from a live permission check, so setUp needs the platform running.
		store = Store.parseStore(PayApi.checkPermissions(STORE_ID, APP_ID, APP_KEY).getData());
	}

	@After
	public void tearDown() {
		// Tests stop and restart the platform, and every test ends here with it stopped.
		PlatformServer.stop();
	}

	private static String order(String linkOrderId) {
		// Asks the platform to create an order for the merchant's link order id and returns its
		// order serial; this needs the platform up.
		return OrderResult.parse(PayApi.genFenvetixOrderInfo(STORE_ID, APP_ID, APP_KEY, linkOrderId).getData()).getOrder_sn();
	}

	private static TransactionRecord trade(String billno, String yuan) {
		TransactionRecord t = new TransactionRecord();
		t.billno = billno;
		t.batchno = "000001";
		t.stdpriacc = "6222****0001";
		// Amounts are in yuan: "12.50" reaches the platform as totalFee 1250.
		t.stdtrnsamt = yuan;
		return t;
	}

	private static List<Data> rows() {
		FenvetixDatabaseHelper db = new FenvetixDatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			// Uses a new helper for each read and closes it in finally.
			return db.query();
		} finally {
			db.close();
		}
	}

	/** MposActivity's upload task (RequestTask TASK_TYPE_PUT), with the arguments onConsumeSuccess gives it. */
	private void upload(MposActivity mp, MsgInfo.MposCheckoutType type, String sn, TransactionRecord t) throws Exception {
		// RequestTask is an inner class, so its constructor takes the enclosing MposActivity first
		// and then the task type.
		Constructor<?> c = Class.forName(MposActivity.class.getName() + "$RequestTask").getDeclaredConstructor(MposActivity.class, int.class);
		c.setAccessible(true);
		AsyncTask<Object, ?, ?> task = (AsyncTask<Object, ?, ?>) c.newInstance(mp, 1);
		// Arguments in the order onConsumeSuccess gives them: type, store, order serial, record,
		// operator and remark.
		task.execute(type, store, sn, t, "op1", "无");
		Wait.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000);
	}

	/** One pass of SyncThread's hourly loop, without its hour's sleep: query, uploadFrom, the loop's catch. */
	private static void pass(SyncService service) throws Exception {
		Field f = SyncService.class.getDeclaredField("dbHelper");
		f.setAccessible(true);
		// Reads through the service's own helper, as the loop does.
		List<Data> datas = ((FenvetixDatabaseHelper) f.get(service)).query();
		Method m = SyncService.class.getDeclaredMethod("uploadFrom", int.class, List.class);
		m.setAccessible(true);
		try {
			if (datas.size() > 0) {
				m.invoke(service, datas.size(), datas);
			}
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		}
	}

	@Test
	public void unansweredCardUploadIsKeptThenUploadedByTheService() throws Exception {
		String sn = order("M1"), sn2 = order("M2");
		// Both orders exist before the platform goes down; only the upload fails.
		PlatformServer.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MposActivity.class).putExtra("category", "checkout")
				.putExtra("arg_store", store).putExtra("linkOrderId", "M1").putExtra("amount", 1250L);
		MposActivity mp = Robolectric.buildActivity(MposActivity.class, intent).setup().get();
		upload(mp, checkout, sn, trade("000011", "12.50"));
		List<Data> rows = rows();
		// The unanswered upload left exactly one row, carrying the order serial, the type and the
		// app key.
		assertEquals(1, rows.size());
		assertEquals(sn, rows.get(0).getBrisatix_order_sn());
		assertEquals(checkout, rows.get(0).getType());
		assertEquals(APP_KEY, rows.get(0).getBrisatix_app_key());

		// the cashier screen starts the service; a pass once the platform is back
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		PlatformServer.start();
		// The service is built from the very intent MainActivity started, and one pass runs with
		// the platform back.
		pass(Robolectric.buildService(SyncService.class, started).create().get());
		// The pass deleted the row and paid the order with the record's amount, bill number and
		// operator.
		assertTrue(rows().isEmpty());
		PlatformServer.Order o = server.order(sn);
		assertEquals(1, o.status);
		assertEquals(1250, o.totalFee);
		assertEquals("000011", new JSONObject(o.payDetail).getString("billno"));
		assertEquals("op1", o.operator);

		// an upload the platform answers keeps nothing
		upload(mp, checkout, sn2, trade("000012", "1.00"));
		// An upload the platform answers stores no row.
		assertTrue(rows().isEmpty());
		assertEquals(100, server.order(sn2).totalFee);
	}

	private static Data row(String sn, MsgInfo.MposCheckoutType type) {
		Data d = new Data();
		d.setBrisatix_store_id(STORE_ID);
		d.setBrisatix_app_id(APP_ID);
		d.setBrisatix_app_key(APP_KEY);
		d.setBrisatix_order_sn(sn);
		d.setOrder_pay_detail(JsonUtils.toJson(trade("000022", "3.00")));
		d.setType(type);
		d.setOperator("op1");
		d.setRemark("无");
		return d;
	}

	@Test
	public void passDeletesRowsAnswered10000Or50003AndKeepsTheRest() throws Exception {
		String fresh = order("A"), held = order("B");
		// held is reported once directly, so its row below is a second upload of an order that is
		// already paid.
		assertEquals(10000, PayApi.putResultToServer(checkout, store, held, trade("000021", "3.00"), "op1", "无").getCode());
		FenvetixDatabaseHelper db = new FenvetixDatabaseHelper(RuntimeEnvironment.getApplication());
		db.insert(row(fresh, checkout));
		db.insert(row(held, checkout));
		db.insert(row("20990101000000", refund)); // unknown order: 40400
		db.close();
		SyncService service = Robolectric.buildService(SyncService.class).create().get();

		PlatformServer.stop(); // still offline: nothing is lost
		pass(service);
		// A pass while offline keeps all three rows.
		assertEquals(3, rows().size());

		PlatformServer.start();
		pass(service);
		List<Data> rows = rows();
		// As the test's name says, rows answered 10000 or 50003 are deleted; only the unknown
		// order's row stays.
		assertEquals(1, rows.size());
		assertEquals("20990101000000", rows.get(0).getBrisatix_order_sn());
		assertEquals(1, server.order(fresh).status);
		// held keeps the bill number 000021 from its first upload, not the row's 000022.
		assertEquals("000021", new JSONObject(server.order(held).payDetail).getString("billno"));
	}
}
