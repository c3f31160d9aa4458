// Stand-in for the card reader vendor SDK (not the vendor's code): the card reader and its
// printer. Each card and PIN call answers through the listener before it returns, with what
// the run chose in ReaderStandIn.
package com.dralero.cpmpos;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvetix.mpos.sdk.transaction.TransactionRecord;

import java.io.File;

public class MposController {
	private MposListener listener;

	public MposController(Context context, MposListener listener) {
		this.listener = listener;
	}

	public MposVersionInfo getMPOSVerion() {
		return new MposVersionInfo("C821", ReaderStandIn.softwareVer,
				ReaderStandIn.hardwareVer, ReaderStandIn.sn, 0x2821, "C821".getBytes());
	}

	public boolean updateCA(int op, byte[] data) {
		if (op == 1) {
			ReaderStandIn.caRecords.clear();
		} else if (op == 2) {
			ReaderStandIn.caRecords.add(data);
		}
		return true;
	}

	public boolean updateAID(int op, byte[] data) {
		if (op == 1) {
			ReaderStandIn.aidRecords.clear();
		} else if (op == 2) {
			ReaderStandIn.aidRecords.add(data);
		}
		return true;
	}

	public void updateApp(File file) {
		ReaderStandIn.appFile = file;
		listener.onUpdateResult(100, true);
	}

	public void disperseTDKey(byte mode, int index, int tdkIndex, int tdkLen, byte[] ptdk,
			byte[] stdk, int makIndex, int makLen, byte[] pmak, byte[] smak, int pikIndex,
			int pikLen, byte[] ppik, byte[] spik) {
		ReaderStandIn.keys.clear();
		ReaderStandIn.keys.add(ptdk);
		ReaderStandIn.keys.add(stdk);
		ReaderStandIn.keys.add(pmak);
		ReaderStandIn.keys.add(smak);
		ReaderStandIn.keys.add(ppik);
		ReaderStandIn.keys.add(spik);
	}

	public void terminalShow(byte mode, String line1, int pad1, String line2, int pad2,
			String line3, int timeout) {
		ReaderStandIn.shownLines.add(line1);
		ReaderStandIn.shownLines.add(line2);
		if (line3 != null && line3.length() > 0) {
			ReaderStandIn.shownLines.add(line3);
		}
	}

	public void startSwipeDUKPT(byte mode, byte[] title, int keyIndex, int timeout,
			byte[] display, byte[] amount, byte[] ext, int flag, byte[] extra, int type) {
		switch (ReaderStandIn.card) {
		case ReaderStandIn.CANCEL:
			listener.onCardSwipeDetected(4);
			break;
		case ReaderStandIn.TIMEOUT:
			listener.onTimeout(1);
			break;
		case ReaderStandIn.IC:
			listener.onCardSwipeDetected(1);
			break;
		default:
			String track2 = ReaderStandIn.track2;
			int eq = track2.indexOf('=');
			String serviceCode = eq >= 0 && track2.length() >= eq + 8
					? track2.substring(eq + 5, eq + 8) : "";
			listener.onSwipeCompletedWithAll("FFFF9876543210E00001", "0000000000000000",
					ReaderStandIn.pan, serviceCode, new byte[8], track2.getBytes(), new byte[4]);
		}
	}

	public void startPBOC(byte[] title, byte[] amount, byte type) {
		String pan = ReaderStandIn.pan;
		if (pan.length() % 2 != 0) {
			pan += "F";
		}
		byte[] tlv = ReaderStandIn.tlv("5A", pan, "DF75", "03", "9F26", "0102030405060708",
				"9F36", "0001", "9F06", "A000000333010101", "95", "0000000000");
		listener.onStartPbocReslut(tlv, "0", new byte[8]);
	}

	public void secondPBOC(byte[] tlv) {
		listener.onSecondPbocReslut(ReaderStandIn.tlv("9B", "E800"));
	}

	public void startInputPIN_DUKPT(byte[] title, int timeout, int minLen, int maxLen) {
		if (ReaderStandIn.pinEvent != 0) {
			listener.onPinEnterDetected(ReaderStandIn.pinEvent);
		} else {
			listener.onInputPinCompleted(ReaderStandIn.encryptPin());
		}
	}

	public void print_S_SetHZFont(byte font) {
	}

	public void printAlignFormatString(int size, int mode, int indent, int align, String text) {
		ReaderStandIn.printedLines.add(text);
	}

	public void dot_LineWrap(int dots) {
		ReaderStandIn.printedLines.add("");
	}

	public void printKeyPressureStart(int a, int b, byte c, byte d, byte e, byte f) {
	}

	public void printPBOCData(TransactionRecord record, String transName, Bitmap signature) {
		ReaderStandIn.printedLines.add(transName + " " + record.stdpriacc + " "
				+ record.stdtrnsamt);
	}

	public void printKeyPressureEnd() {
	}
}
