/*
 * Runs card checkouts end to end through CardFlow. Each test first sets how ReaderStandIn or the
 * servers will answer, then starts the checkout and drives the signature pad and receipt. It then
 * checks the trades and signatures FrontServer recorded, the orders PlatformServer holds and what
 * the merchant callback received. The order and trade helpers read index 0, so each test makes
 * only one checkout.
 */
package cn.brisatix.upay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.db.FenvetixDatabaseHelper;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.testing.CardFlow;
import cn.brisatix.upay.testing.Fixtures;
import cn.brisatix.upay.testing.Wait;
import com.dralero.cpmpos.ReaderStandIn;
import com.fenvetix.signature.SignatureActivityLan;
import stubs.server.FrontServer;
import stubs.server.PlatformServer;
import stubs.server.Trade;

/** Card checkout and the signature pad, against the stand-in servers and card reader. */
@RunWith(RobolectricTestRunner.class)
public class CardCheckoutTest {
	/**
	 * Built anew in setUp and closed in tearDown, so every test gets its own flow.
	 */
	private CardFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new CardFlow();
	}

	@After
	public void tearDown() {
		flow.close();
	}

	private static PlatformServer.Order order() {
		return PlatformServer.start().orders().get(0);
	}

	private static Trade trade() {
		return FrontServer.trades().get(0);
	}

	/** Sign, receipt OK, and the merchant's result. */
	private UpayResult signAndFinish() {
		// The steps must run in this order: sign on the pad, hand its result back to MposActivity,
		// confirm the receipt, and only then collect the callbacks; exactly one result is
		// expected, so a doubled callback fails here.
		flow.sign();
		flow.padToMpos();
		flow.receiptOk();
		List<UpayResult> results = flow.toMerchant();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void swipedCardIsPaidSignedAndReportedToTheMerchant() throws Exception {
		ReaderStandIn.presentMagneticCard("6222021234567890", null);
		flow.checkout(1250);
		flow.pad();
		UpayResult r = signAndFinish();
		// The swipe gives 021 here and the IC card below gives 051, so this field tells the two
		// entry kinds apart.
		assertEquals("021", trade().stdposentc);
		assertEquals(1250, trade().amount);
		// State 1 marks a paid result; the refused and failed cases below report 0.
		assertEquals(1, r.getState());
		assertEquals(order().orderSn, r.getOrderId());
		assertEquals(1250, r.getAmount());
		assertEquals("6222021234567890", r.getAccount());
		assertEquals(trade().billno, r.getVoucherNo());
		assertEquals(trade().batchno, r.getBatchNo());
		assertEquals(PayMethod.UPAY_FENVETIX, r.getPayMethod());
		assertEquals(1, order().status);
		assertEquals(1250, order().totalFee);
		assertTrue(FrontServer.signatures().containsKey(trade().billno));
	}

	@Test
	public void signaturePadRefusesEmptyResetsCancelsAndUploadsTheSlip() throws Exception {
		flow.checkout(800);
		SignatureActivityLan pad = flow.pad();
		// Confirming with nothing drawn is refused with a toast.
		pad.findViewById(R.id.confirm).performClick();
		assertEquals("请签名！", ShadowToast.getTextOfLatestToast());
		flow.draw();
		pad.findViewById(R.id.reset).performClick();
		// Clearing the toast first makes the next assertion read a new toast, which shows that
		// reset also cleared the strokes drawn above.
		ShadowToast.reset();
		pad.findViewById(R.id.confirm).performClick();
		assertEquals("请签名！", ShadowToast.getTextOfLatestToast());
		// Cancelling returns result code 1 and uploads nothing.
		pad.findViewById(R.id.cancle).performClick();
		assertEquals(1, shadowOf(pad).getResultCode());
		flow.padToMpos();
		assertTrue(FrontServer.signatures().isEmpty());

		assertNotSame(pad, flow.pad()); // MposActivity asks again
		flow.sign();
		assertEquals(0, shadowOf(flow.pad).getResultCode());
		byte[] slip = FrontServer.signatures().get(trade().billno);
		// Bytes are masked to 0..255 before combining: -1 and -40 become 0xFF and 0xD8, and 0xFF
		// << 8 | 0xD8 gives 0xFFD8.
		assertEquals(0xFFD8, (slip[0] & 0xFF) << 8 | slip[1] & 0xFF); // a JPEG
		flow.padToMpos();
		ImageView signature = ShadowDialog.getLatestDialog().findViewById(R.id.img_signature);
		assertNotNull(((BitmapDrawable) signature.getDrawable()).getBitmap());
		flow.receiptOk();
		// Result code 4 appears both here for a paid checkout and for the failed start below, so
		// the state extra, not the code, separates the two.
		assertEquals(4, shadowOf(flow.mpos).getResultCode());
		assertEquals(1, flow.toMerchant().get(0).getState());
	}

	@Test
	public void icCardRunsTheSecondPbocAndNotifiesTheFrontServer() throws Exception {
		ReaderStandIn.presentIcCard("6228480012345678901");
		flow.checkout(3000);
		flow.pad();
		assertEquals("051", trade().stdposentc);
		assertEquals("6228480012345678901", trade().stdpriacc);
		assertEquals("9B02E800", trade().icNotify); // T00015 carries the second PBOC's result
		assertEquals("6228480012345678901", signAndFinish().getAccount());
	}

	@Test
	public void inactiveTerminalIsActivatedBeforeTheTrade() throws Exception {
		// The terminal is registered as inactive before checkout; the trade must first activate
		// it, load six keys plus CA and AID records into the reader, and then carry the terminal's
		// termsn.
		FrontServer.addTerminal(Fixtures.READER_SN, FrontServer.INACTIVE);
		flow.checkout(500);
		flow.pad();
		assertEquals(FrontServer.ACTIVE, FrontServer.terminalState(Fixtures.READER_SN));
		assertEquals(6, ReaderStandIn.keys().size());
		assertFalse(ReaderStandIn.caRecords().isEmpty());
		assertFalse(ReaderStandIn.aidRecords().isEmpty());
		assertEquals(FrontServer.terminal(Fixtures.READER_SN).termsn, trade().termsn);
		assertEquals(1, signAndFinish().getState());
	}

	@Test
	public void cardScreenWithoutTheStoreShowsTheErrorAndReportsNoPayment() throws Exception {
		// MposActivity is started directly, without the arg_store extra that the cashier screen
		// adds, so it has no store to work with.
		Intent start = new Intent(flow.host, MposActivity.class).putExtra("category", "checkout")
				.putExtra("linkOrderId", "M-1").putExtra("amount", 1250L);
		MposActivity mpos = Robolectric.buildActivity(MposActivity.class, start).setup().get();
		assertEquals("商户信息获取失败...", ((TextView) mpos.findViewById(R.id.tvErrorMsg)).getText().toString());
		assertEquals(4, shadowOf(mpos).getResultCode());
		// The default of -1 makes a missing state extra fail instead of passing as 0.
		assertEquals(0, shadowOf(mpos).getResultIntent().getIntExtra("state", -1));
		assertTrue(PlatformServer.start().orders().isEmpty());
	}

	@Test
	public void pinCancelShowsTheErrorAndReportsNoPayment() throws Exception {
		ReaderStandIn.pinCancelled();
		flow.checkout(1250);
		flow.untilError();
		assertEquals("取消输密，交易取消!", flow.error());
		// No trade reaches FrontServer when the PIN entry is cancelled.
		assertTrue(FrontServer.trades().isEmpty());
		flow.mpos.findViewById(R.id.btnError).performClick();
		assertEquals(0, flow.toMerchant().get(0).getState());
	}

	@Test
	public void resultUploadWithoutAnswerIsKeptOffline() throws Exception {
		flow.checkout(1250);
		// Stopping the platform server only once this step is past leaves the order created but
		// gives the later result upload no answer.
		flow.untilPast("生成订单号");
		PlatformServer.stop();
		flow.pad();
		FenvetixDatabaseHelper db = new FenvetixDatabaseHelper(flow.mpos);
		// Waits up to 20 s for the unanswered upload to land as one row in the local database.
		Wait.until(() -> db.query().size() == 1, 20000);
		assertNotEquals(View.VISIBLE, flow.mpos.findViewById(R.id.llError).getVisibility()); // the trade goes on
		assertEquals(1, signAndFinish().getState());
		List<Data> kept = db.query();
		assertEquals(1, kept.size());
		assertEquals(order().orderSn, kept.get(0).getBrisatix_order_sn());
		assertTrue(kept.get(0).getOrder_pay_detail().contains("\"billno\":\"" + trade().billno));
		// The platform order keeps status 0 because the result never arrived there.
		assertEquals(0, order().status);
	}

	@Test
	public void signatureTimeoutReversesTheTradeAndReportsNoPayment() throws Exception {
		flow.checkout(1250);
		flow.pad();
		flow.padTimesOut();
		// A pad timeout gives result code 2, and the trade is already reversed before control
		// returns to MposActivity.
		assertEquals(2, shadowOf(flow.pad).getResultCode());
		assertTrue(trade().reversed);
		flow.padToMpos();
		Wait.until(() -> order().status == 404, 10000); // uploaded as reversed
		assertEquals("交易失败", flow.error());
		flow.mpos.findViewById(R.id.btnError).performClick();
		List<UpayResult> results = flow.toMerchant();
		assertEquals(1, results.size());
		assertEquals(0, results.get(0).getState());
	}
}
