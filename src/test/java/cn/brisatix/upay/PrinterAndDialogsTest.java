/*
 * Checks SignedReceiptPrinter by capturing the jobs it sends (ReaderStandIn.printerJobs) and
 * decoding them back into readable text and signature entries. It also pins down the byte framing
 * of PrinterCommands text and of the raster and strip bitmap encoders. The dialogs are checked for
 * their views and click routing. Print callbacks and dialog listeners all append words to one
 * StringBuilder, so both the order of calls and their number are asserted as a single string.
 * setUp resets ReaderStandIn and builds a fresh host activity for each test.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.cpmpos.ReaderStandIn;
import com.dralero.mpos.util.HexUtil;
import com.dralero.print.BitmapRasterEncoder;
import com.dralero.print.BitmapStripEncoder;
import com.dralero.print.PrintCallback;
import com.dralero.print.PrinterCommands;
import com.dralero.print.SignedReceiptPrinter;
import com.fenvetix.mpos.sdk.util.AppSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.brisatix.upay.dialog.DialogClickListener;
import cn.brisatix.upay.dialog.InputDialog;
import cn.brisatix.upay.dialog.TicketDialog;
import cn.brisatix.upay.dialog.UpayAlertDialog;

/** The signed receipt on the Bluetooth printer and its encoders; the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PrinterAndDialogsTest {
	/**
	 * Gets "ok "/"failed " from print callbacks and "left "/"right " from dialog listeners, in
	 * call order.
	 */
	private final StringBuilder heard = new StringBuilder();
	private Activity host;

	@Before
	public void setUp() {
		// The job counts asserted below rely on this reset, done before every test.
		ReaderStandIn.resetAll();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private SignedReceiptPrinter printer() {
		return new SignedReceiptPrinter(new PrintCallback() {
			public void print_success() { heard.append("ok "); }
			public void printFailed() { heard.append("failed "); }
		}, host);
	}

	/**
	 * Field tags mapped to slip values; LinkedHashMap keeps insertion order. Only the type under
	 * tag 0x0E changes between calls.
	 */
	private static Map<Byte, String> slip(String type) {
		Map<Byte, String> d = new LinkedHashMap<Byte, String>();
		d.put((byte) 0x01, "测试商户");
		d.put((byte) 0x02, "898100012340001");
		d.put((byte) 0x03, "10000001");
		d.put((byte) 0x0B, "621234******0017");
		d.put((byte) 0x0E, type);
		d.put((byte) 0x07, "000001");
		d.put((byte) 0x05, "000123");
		d.put((byte) 0x10, "AB1234");
		d.put((byte) 0x09, "2024/05/06 10:11:12");
		d.put((byte) 0x13, "12.50");
		d.put((byte) 0x14, "POS");
		return d;
	}

	/**
	 * A 16x16 white bitmap with one black row at y=9. It encodes as 2 width bytes by 2 bands,
	 * which decode reports as "[sign 16x16]".
	 */
	private static Bitmap signature() {
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		for (int x = 0; x < 16; x++) {
			b.setPixel(x, 9, Color.BLACK);
		}
		return b;
	}

	/**
	 * Walks a job command by command through its length fields: a text command becomes
	 * "[*]<align><scale>|text" (* = bold), a bitmap "[sign WxH]".
	 */
	private static List<String> decode(byte[] job) throws Exception {
		List<String> out = new ArrayList<String>();
		int p = 0;
		while (p < job.length) {
			// Lead byte 0x0E marks a text command. Bytes 1 and 2 are alignment and scale, and
			// bytes 4–5 a big-endian body length. For example, 0x01 0x2F gives 303, and the next
			// command starts at p + 6 + len.
			if (job[p] == 0x0E) {
				int len = (job[p + 4] & 0xff) << 8 | job[p + 5] & 0xff;
				byte[] body = Arrays.copyOfRange(job, p + 6, p + 6 + len);
				// Every text body starts with the same three-byte prefix, checked here.
				assertArrayEquals(HexUtil.toBCD("1B3318"), Arrays.copyOf(body, 3));
				// A bold body carries 1B 45 01 after the prefix and must end with 1B 45 00. The
				// text then spans body[6, len-3); otherwise it spans body[3, len).
				boolean bold = body[3] == 0x1B && body[4] == 0x45 && body[5] == 1;
				if (bold) {
					assertArrayEquals(HexUtil.toBCD("1B4500"), Arrays.copyOfRange(body, len - 3, len));
				}
				// The alignment and scale bytes are appended as raw numbers, giving prefixes like
				// "*11|"; the text is read as GBK.
				out.add((bold ? "*" : "") + job[p + 1] + job[p + 2] + "|"
						+ new String(body, bold ? 6 : 3, len - (bold ? 9 : 3), "GBK"));
				p += 6 + len;
			} else {
				// Anything else must be a bitmap. It has a fixed 10-byte header, a 2-byte length,
				// then 0x1f '*', width bytes and bands. For the signature that is 2 and 2, so len
				// = 4 + 2·8·2 = 36 and p advances 12 + 36.
				assertArrayEquals(HexUtil.toBCD("10000000000010000002"), Arrays.copyOfRange(job, p, p + 10));
				int len = (job[p + 10] & 0xff) << 8 | job[p + 11] & 0xff;
				assertEquals(0x1f, job[p + 12]);
				assertEquals('*', job[p + 13]);
				assertEquals(4 + job[p + 14] * 8 * job[p + 15], len);
				out.add("[sign " + job[p + 14] * 8 + "x" + job[p + 15] * 8 + "]");
				p += 12 + len;
			}
		}
		return out;
	}

	@Test
	public void printsSignedSlipsAndReportsTheResult() throws Exception {
		// The sale is printed with stdposentc "051" and an AID set; the void is printed after
		// stdposentc changes to "021".
		AppSession.param.stdposentc = "051";
		AppSession.Aid = "A000000333010101";
		printer().printRecuWhithSign(slip("消费"), signature(), 22);
		AppSession.param.stdposentc = "021";
		printer().printRecuWhithSign(slip("消费撤销"), signature(), 33);
		// Both callbacks are already in heard when checked, so these prints report back before
		// returning.
		assertEquals("ok ok ", heard.toString());
		List<byte[]> jobs = ReaderStandIn.printerJobs();
		assertEquals(2, jobs.size());

		List<String> sale = decode(jobs.get(0));
		assertEquals("*11|\nPOS签购单\n", sale.get(0));
		assertTrue(sale.toString(), sale.containsAll(Arrays.asList("00|商户名(MERCHANT NAME):\n", "*01|测试商户\n",
				"00|终端号(TERMIANL NO):\n  10000001\n", "*01|621234******0017 /C\n", "*01|消费\n",
				"*01|RMB 12.50\n", "00|授权码(AUTH NO):AB1234\n", "00|AID:A000000333010101\n")));
		// The signature image must sit just after the cardholder caption, and the merchant copy
		// must be the second-to-last entry.
		int sign = sale.indexOf("[sign 16x16]");
		assertEquals("00|持卡人签名(CARDHOLDER SIGNATURE)\n", sale.get(sign - 1));
		assertEquals("00|POS  商户存根(MERCHANT COPY)\n", sale.get(sale.size() - 2));

		String refund = decode(jobs.get(1)).toString();
		// The void slip shows a negative amount, the " /S" suffix and the holder copy, and has no
		// auth code, AID or merchant-copy line.
		assertTrue(refund, refund.contains("*01|RMB -12.50\n") && refund.contains(" /S\n")
				&& refund.contains("持卡人存根(HOLDER COPY)") && refund.contains("[sign 16x16]"));
		assertFalse(refund, refund.contains("授权码") || refund.contains("AID:") || refund.contains("商户存根"));

		// a refusing printer is reported; with no slip data only the signature goes out, unreported
		ReaderStandIn.printerRefuses(true);
		printer().printRecuWhithSign(slip("消费"), null, 22);
		ReaderStandIn.printerRefuses(false);
		printer().printRecuWhithSign(null, signature(), 22);
		assertEquals("ok ok failed ", heard.toString());
		jobs = ReaderStandIn.printerJobs();
		assertEquals(3, jobs.size());
		assertEquals(Arrays.asList("[sign 16x16]"), decode(jobs.get(2)));
	}

	@Test
	public void textCommandCarriesAlignScaleBoldAndGbkLength() throws Exception {
		// 0E, right, double height+width, 00, length 3 GBK + 3 spacing + 3 bold on + 3 bold off
		assertArrayEquals(HexUtil.toBCD("0E02030000" + "0C" + "1B3318" + "1B4501" + "D6D041" + "1B4500"),
				PrinterCommands.getPrintData_Text("中A", PrinterCommands.Alignment.RIGHT,
						PrinterCommands.Scale.HEIGHT_WIDTH_DOUBLE, true));
		char[] long150 = new char[150];
		Arrays.fill(long150, '中');
		// The overload without a bold flag adds no bold bytes, so the body is 300 GBK bytes plus
		// the 3-byte prefix.
		byte[] cmd = PrinterCommands.getPrintData_Text(new String(long150), PrinterCommands.Alignment.CENTER,
				PrinterCommands.Scale.WIDTH_DOUBLE);
		// 300 + 3 = 0x012F, both length bytes
		assertArrayEquals(HexUtil.toBCD("0E010200012F1B3318"), Arrays.copyOf(cmd, 9));
		// The whole command is the 6 header bytes plus the 303-byte body.
		assertEquals(6 + 0x12F, cmd.length);
	}

	@Test
	public void bitmapEncodersThresholdAndStrips() {
		// 8x17 bitmap probing the 0x808080 threshold: seventeen rows make two 8-row bands.
		Bitmap b = Bitmap.createBitmap(8, 17, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, 0xFF7FFFFF); // below 0x808080: ink
		b.setPixel(0, 1, 0xFF808080); // equal: ink
		b.setPixel(0, 2, 0xFF808081); // above: blank
		b.setPixel(0, 8, 0x00000000); // alpha ignored: ink
		b.setPixel(1, 16, Color.BLACK); // row 16 is dropped (17 / 8 = 2 bands)
		byte[] raster = BitmapRasterEncoder.createPrintByte(b);
		assertEquals(4 + 8 * 2, raster.length);
		// The header is 1 width byte and 2 bands. Data is column-major with the top row as the
		// high bit. Column 0 band 0 is 0xC0 (rows 0 and 1 inked), band 1 is 0x80 (row 8), and
		// column 1 is all blank because row 16 is dropped.
		assertArrayEquals(new byte[] { 0x1f, '*', 1, 2, (byte) 0xC0, (byte) 0x80, 0, 0 }, Arrays.copyOf(raster, 8));

		Bitmap wide = Bitmap.createBitmap(384, 16, Bitmap.Config.ARGB_8888);
		// A 384-pixel-wide bitmap is halved to 192, which is 24 width bytes.
		assertEquals(24, BitmapRasterEncoder.createPrintByte(wide)[2]); // scaled to 192

		Bitmap ink = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		ink.eraseColor(Color.BLACK);
		ArrayList<byte[]> strips = BitmapStripEncoder.createPrintByte(ink);
		// Strips are 8 rows each, and the last strip is padded.
		assertEquals(3, strips.size()); // 8 + 8 + 4 rows
		assertArrayEquals(new byte[] { 0x1b, '*', 1, 10, 0, (byte) 0xFF }, Arrays.copyOf(strips.get(0), 6)); // 10 columns
		// 5 header bytes plus one byte per column.
		assertEquals(5 + 10, strips.get(2).length);
		assertEquals((byte) 0xF0, strips.get(2)[5]); // rows past the bitmap stay blank
		byte[] wideStrip = BitmapStripEncoder.createPrintByte(Bitmap.createBitmap(768, 16, Bitmap.Config.ARGB_8888)).get(0);
		assertEquals(5 + 384, wideStrip.length);
		// Width 768 is halved to 384 = 0x0180, stored low byte first.
		assertArrayEquals(new byte[] { 0x1b, '*', 1, (byte) 0x80, 1 }, Arrays.copyOf(wideStrip, 5)); // scaled to 384
	}

	/**
	 * Positive clicks record "left " and negative clicks "right ". The assertions show that
	 * dialog_btn_left calls onPosClick and dialog_btn_right calls onNegClick.
	 */
	private DialogClickListener recorder() {
		return new DialogClickListener() {
			public void onPosClick() { heard.append("left "); }
			public void onNegClick() { heard.append("right "); }
		};
	}

	private static View view(android.app.Dialog d, int id) {
		return d.findViewById(id);
	}

	@Test
	public void alertDialogInItsFourStyles() {
		int icon = R.drawable.brisatix_icon_error;
		UpayAlertDialog iconOnly = new UpayAlertDialog(host, icon, "已完成");
		iconOnly.show();
		assertEquals(View.GONE, view(iconOnly, R.id.dialog_layout_btns).getVisibility());
		assertEquals("已完成", ((TextView) view(iconOnly, R.id.dialog_content)).getText().toString());

		UpayAlertDialog progress = new UpayAlertDialog(host, "请稍候");
		progress.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((AnimationDrawable) view(progress, R.id.dialog_img).getBackground()).isRunning());
		assertEquals(View.GONE, view(progress, R.id.dialog_layout_btns).getVisibility());

		UpayAlertDialog one = new UpayAlertDialog(host, icon, "失败", "确定", recorder());
		one.show();
		assertEquals(View.GONE, view(one, R.id.dialog_btn_right).getVisibility());
		assertEquals("确定", ((TextView) view(one, R.id.dialog_btn_left)).getText().toString());
		view(one, R.id.dialog_btn_left).performClick();

		UpayAlertDialog two = new UpayAlertDialog(host, icon, "重试?", "是", "否", recorder());
		two.show();
		view(two, R.id.dialog_btn_left).performClick();
		view(two, R.id.dialog_btn_right).performClick();
		assertEquals("left left right ", heard.toString());
		// Clicking either button does not dismiss the two-button dialog.
		assertTrue(two.isShowing());
	}

	@Test
	public void ticketDialogShowsTheSlipAndReportsOk() {
		// The account shows in tv_merchant_no and the voucher number in tv_order_no. The print
		// button is hidden, and no-print reports through onPosClick.
		Map<String, String> data = new HashMap<String, String>();
		data.put(TicketDialog.ACCOUNT, "621234******0017");
		data.put(TicketDialog.AMOUNT, "12.50");
		data.put(TicketDialog.VOUCHER_NO, "000123");
		Bitmap sign = signature();
		TicketDialog ticket = new TicketDialog(host, sign, data);
		ticket.setListener(recorder());
		ticket.show();
		assertEquals("621234******0017", ((TextView) view(ticket, R.id.tv_merchant_no)).getText().toString());
		assertEquals("12.50", ((TextView) view(ticket, R.id.tv_amount)).getText().toString());
		assertEquals("000123", ((TextView) view(ticket, R.id.tv_order_no)).getText().toString());
		assertEquals(sign, ((BitmapDrawable) ((ImageView) view(ticket, R.id.img_signature)).getDrawable()).getBitmap());
		assertEquals(View.GONE, view(ticket, R.id.dialog_btn_print).getVisibility());
		view(ticket, R.id.dialog_btn_no_print).performClick();
		assertEquals("left ", heard.toString());
	}

	@Test
	@Config(qualifiers = "w960dp-h400dp-large-land-mdpi")
	public void ticketDialogFitsAPadWithAShortWindow() {
		TicketDialog ticket = new TicketDialog(host, signature(), new HashMap<String, String>());
		ticket.show();
		// Under these qualifiers, the window is 50 less than the 400dp screen height and 450 wide.
		assertEquals(400 - 50, ticket.getWindow().getAttributes().height);
		assertEquals(450, ticket.getWindow().getAttributes().width);
	}

	@Test
	public void inputDialogReturnsTextAndKeepsOpenWhenEmpty() {
		InputDialog input = new InputDialog(host);
		input.setOnTextInputListener(new InputDialog.OnTextInputListener() {
			public void onTextInput(String text) { heard.append(text); }
		});
		input.show();
		// An empty field neither closes the dialog nor calls the listener; only the later click
		// delivers the code and closes it.
		view(input, R.id.dialog_btn_right).performClick();
		assertTrue(input.isShowing());
		((EditText) view(input, R.id.etCode)).setText("280012345678");
		view(input, R.id.dialog_btn_right).performClick();
		assertEquals("280012345678", heard.toString());
		assertFalse(input.isShowing());

		InputDialog cancelled = new InputDialog(host);
		cancelled.show();
		// The left button closes the dialog without needing a listener.
		view(cancelled, R.id.dialog_btn_left).performClick();
		assertFalse(cancelled.isShowing());
	}
}
