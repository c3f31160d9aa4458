/*
 * Covers revoking a signed card sale and the balance inquiry. The pay and signed helpers drive a
 * checkout through the pad and receipt, revoke builds the merchant's revoke order from what
 * checkout returned, and refused walks a rejected attempt to its state-0 callback. These helpers
 * clear flow.results after reading it, so each later toMerchant call sees only the newest step's
 * callbacks. FrontServer keeps card balances, so its numbers show whether money moved.
 */
package cn.brisatix.upay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.testing.CardFlow;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import com.dralero.cpmpos.ReaderStandIn;
import stubs.server.FrontServer;
import stubs.server.PlatformServer;
import stubs.server.Trade;

/** Card revoke and balance inquiry, against the stand-in servers and card reader. */
@RunWith(RobolectricTestRunner.class)
public class CardRevokeBalanceTest {
	private static final String PAN = "6222021234567890";
	private CardFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new CardFlow();
		// Every test starts with this magnetic card; the IC test presents another card over it.
		ReaderStandIn.presentMagneticCard(PAN, null);
	}

	@After
	public void tearDown() {
		flow.close();
	}

	/** A card checkout signed and reported: the original trade. */
	private UpayResult pay(long amount) throws Exception {
		flow.checkout(amount);
		return signed();
	}

	private UpayResult signed() {
		flow.pad();
		flow.sign();
		flow.padToMpos();
		flow.receiptOk();
		UpayResult r = flow.toMerchant().get(0);
		flow.results.clear();
		return r;
	}

	/** The merchant revokes a card order, as it does with what checkout returned. */
	private void revoke(UpayResult paid, long amount, String voucherNo, String batchNo) throws Exception {
		// The merchant order id is built from the amount, while the platform order id, voucher and
		// batch are set separately so tests can pass wrong or null values.
		OrderInfo o = Fixtures.order("M-" + amount, amount, PayMethod.UPAY_FENVETIX);
		o.setTransactionId(paid.getOrderId());
		o.setVoucherNo(voucherNo);
		o.setBatchNo(batchNo);
		flow.task.revoke(o, flow.results::add);
		flow.open();
	}

	/** The error shown; after its button, the merchant's callback gets state 0. */
	private String refused() {
		flow.untilError();
		String error = flow.error();
		flow.mpos.findViewById(R.id.btnError).performClick();
		assertEquals(0, flow.toMerchant().get(0).getState());
		flow.results.clear();
		return error;
	}

	@Test
	public void cardPaymentIsRevokedSignedRefundedAndReportedOnce() throws Exception {
		FrontServer.setCardBalance(PAN, 5000);
		UpayResult paid = pay(1250);
		// 5000 - 1250 = 3750 after the sale; the revoke below must bring it back to 5000.
		assertEquals(3750, FrontServer.balance(PAN));
		revoke(paid, 1250, paid.getVoucherNo(), paid.getBatchNo());
		UpayResult r = signed();
		// Index 0 is the sale and index 1 the revoke.
		Trade t = FrontServer.trades().get(1);
		assertEquals("消费撤销", t.trantype);
		assertEquals(paid.getVoucherNo(), t.origBillno);
		assertTrue(FrontServer.signatures().containsKey(t.billno));
		assertEquals(5000, FrontServer.balance(PAN));
		// The revoke ends with result code 3 and state 2, against 4 and 1 for a checkout.
		assertEquals(3, shadowOf(flow.mpos).getResultCode());
		assertEquals(2, r.getState());
		assertEquals(paid.getOrderId(), r.getOrderId());
		assertEquals(1250, r.getAmount());
		assertEquals(t.billno, r.getVoucherNo());
		assertEquals(PAN, r.getAccount());
		Wait.until(() -> PlatformServer.start().order(paid.getOrderId()).status == 2, 10000); // refund uploaded

		revoke(paid, 1250, paid.getVoucherNo(), paid.getBatchNo());
		// Revoking the same voucher twice is refused, and the trade count staying at 2 shows that
		// no second trade was sent.
		assertEquals("原交易已撤销或已完成", refused());
		assertEquals(2, FrontServer.trades().size());
	}

	@Test
	public void revokeIsRefusedForUnknownVoucherWrongAmountWrongPasswordOrMissingNumbers() throws Exception {
		UpayResult paid = pay(1250);
		revoke(paid, 1250, "999999", paid.getBatchNo());
		assertEquals("原交易不存在", refused());
		revoke(paid, 1300, paid.getVoucherNo(), paid.getBatchNo());
		assertEquals("金额与原交易不符", refused());
		// After this server-side change, the revoke is turned down with the manager-password
		// error.
		FrontServer.setManagerPassword(Fixtures.MERCHANT_NO, "654321");
		revoke(paid, 1250, paid.getVoucherNo(), paid.getBatchNo());
		assertEquals("主管密码错误", refused());
		revoke(paid, 1250, null, paid.getBatchNo());
		assertEquals("传入的凭证号格式错误！", refused());
		revoke(paid, 1250, paid.getVoucherNo(), null);
		assertEquals("传入的批次号格式错误！", refused());
		// None of the five refusals sent a trade or touched the paid order's status.
		assertEquals(1, FrontServer.trades().size());
		assertEquals(1, PlatformServer.start().order(paid.getOrderId()).status);
	}

	@Test
	public void balanceButtonShowsTheCardsBalanceAndLastEightDigits() throws Exception {
		MainActivity main = cashier();
		long[] cents = { 5, 1000, 123456 };
		// The balance is in cents and shown with two decimals: 5 → 0.05, 1000 → 10.00, 123456 →
		// 1234.56.
		String[] shown = { "0.05", "10.00", "1234.56" };
		for (int i = 0; i < cents.length; i++) {
			FrontServer.setCardBalance(PAN, cents[i]);
			MposActivity mpos = balance(main);
			assertEquals(shown[i], ((TextView) mpos.findViewById(R.id.tvAmount)).getText().toString());
			// Only the last eight digits of 6222021234567890 are shown.
			assertEquals("卡号：\t34567890", ((TextView) mpos.findViewById(R.id.tvErrorCode)).getText().toString());
		}
		ReaderStandIn.cardCancelled();
		// Stored in flow so that untilError and error read this screen.
		flow.mpos = query(main);
		flow.untilError();
		assertEquals("取消刷卡！", flow.error());
		assertTrue(FrontServer.trades().isEmpty());
	}

	@Test
	public void icBalanceAfterAnIcSaleIsTheCardsOwn() throws Exception {
		String ic = "6228480012345678901";
		ReaderStandIn.presentIcCard(ic);
		FrontServer.setCardBalance(ic, 32415);
		pay(1000);
		MposActivity mpos = balance(cashier());
		// 32415 - 1000 = 31415 cents, shown as 314.15, so the inquiry reads the IC card's own
		// balance after the sale.
		assertEquals("314.15", ((TextView) mpos.findViewById(R.id.tvAmount)).getText().toString());
	}

	/** The cashier screen, as a checkout without a pay method opens it. */
	private MainActivity cashier() throws Exception {
		// With no pay method, the merchant is sent to MainActivity, which is built here from the
		// host's started intent.
		flow.task.checkout(Fixtures.order("M-100", 100, null), flow.results::add);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(flow.host).getNextStartedActivity()).setup().get();
	}

	/** 余额查询 on the cashier screen; runs until the balance and card number show. */
	private static MposActivity balance(MainActivity main) {
		MposActivity mpos = query(main);
		Wait.until(() -> ((TextView) mpos.findViewById(R.id.tvErrorCode)).getText().toString().startsWith("卡号"), 20000);
		return mpos;
	}

	private static MposActivity query(MainActivity main) {
		main.findViewById(R.id.queryAmount).performClick();
		return Robolectric.buildActivity(MposActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
