// Stand-in for the card reader vendor SDK (not the vendor's code): the one control class of the
// stand-in. A run chooses what the reader is presented with and reads back what it was sent.
// The choices stay until changed or resetAll().
package com.dralero.cpmpos;

import com.dralero.mpos.bluetooth.BluetoothService;
import com.dralero.mpos.bluetooth.DiscoveredDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderStandIn {
	public static final String TEST_PAN = "6212340000000000017";
	public static final int PIN_KEY = 0x5A;

	static final int MAGNETIC = 0, IC = 1, CANCEL = 2, TIMEOUT = 3;
	static volatile int card;
	static volatile String pan, track2;
	static volatile String pin;
	static volatile int pinEvent;
	static volatile String softwareVer, hardwareVer, sn;
	static volatile boolean printerRefuses;
	static volatile boolean linkFails;
	static volatile File appFile;

	static final List<byte[]> caRecords = new CopyOnWriteArrayList<byte[]>();
	static final List<byte[]> aidRecords = new CopyOnWriteArrayList<byte[]>();
	static final List<byte[]> keys = new CopyOnWriteArrayList<byte[]>();
	static final List<byte[]> printerJobs = new CopyOnWriteArrayList<byte[]>();
	static final List<String> shownLines = new CopyOnWriteArrayList<String>();
	static final List<String> printedLines = new CopyOnWriteArrayList<String>();
	static final List<DiscoveredDevice> discoverable = new CopyOnWriteArrayList<DiscoveredDevice>();

	static {
		resetAll();
	}

	public static void resetAll() {
		presentMagneticCard(TEST_PAN, null);
		setPin("123456");
		softwareVer = "CTP_V1.0.0";
		hardwareVer = "17";
		sn = "N7900000001";
		printerRefuses = false;
		linkFails = false;
		BluetoothService.getInstance().stop();
		BluetoothService.isBlueLost = false;
		appFile = null;
		caRecords.clear();
		aidRecords.clear();
		keys.clear();
		printerJobs.clear();
		shownLines.clear();
		printedLines.clear();
		discoverable.clear();
	}

	/** track2 null: built from the PAN (expiry 3012, service code 101). */
	public static void presentMagneticCard(String cardPan, String cardTrack2) {
		card = MAGNETIC;
		pan = cardPan;
		track2 = cardTrack2 != null ? cardTrack2 : cardPan + "=30121010000000000";
	}

	public static void presentIcCard(String cardPan) {
		card = IC;
		pan = cardPan;
	}

	public static void cardCancelled() {
		card = CANCEL;
	}

	public static void cardTimeout() {
		card = TIMEOUT;
	}

	public static void setPin(String p) {
		pin = p;
		pinEvent = 0;
	}

	public static void pinCancelled() {
		pinEvent = 2;
	}

	public static void pinTimeout() {
		pinEvent = 3;
	}

	public static void linkFails(boolean fails) {
		linkFails = fails;
	}

	public static boolean linkFailing() {
		return linkFails;
	}

	public static void printerRefuses(boolean refuses) {
		printerRefuses = refuses;
	}

	public static void setSoftwareVersion(String v) {
		softwareVer = v;
	}

	public static void setHardwareVersion(String v) {
		hardwareVer = v;
	}

	public static void setSerialNumber(String s) {
		sn = s;
	}

	public static void addDiscoverable(String name, String address) {
		discoverable.add(new DiscoveredDevice(name, address));
	}

	public static List<DiscoveredDevice> discoverable() {
		return new ArrayList<DiscoveredDevice>(discoverable);
	}

	public static List<byte[]> caRecords() {
		return new ArrayList<byte[]>(caRecords);
	}

	public static List<byte[]> aidRecords() {
		return new ArrayList<byte[]>(aidRecords);
	}

	/** ptdk, stdk, pmak, smak, ppik, spik of the last disperseTDKey. */
	public static List<byte[]> keys() {
		return new ArrayList<byte[]>(keys);
	}

	public static File appFile() {
		return appFile;
	}

	public static List<String> shownLines() {
		return new ArrayList<String>(shownLines);
	}

	public static List<String> printedLines() {
		return new ArrayList<String>(printedLines);
	}

	public static List<byte[]> printerJobs() {
		return new ArrayList<byte[]>(printerJobs);
	}

	/** The encrypted PIN the reader sends: the PIN's ASCII bytes, each XOR PIN_KEY. */
	static byte[] encryptPin() {
		byte[] b = pin.getBytes();
		for (int i = 0; i < b.length; i++) {
			b[i] ^= PIN_KEY;
		}
		return b;
	}

	/** Pairs of hex tag and hex value; one-byte lengths. */
	static byte[] tlv(String... tagValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tagValues.length; i += 2) {
			String v = tagValues[i + 1];
			sb.append(tagValues[i]).append(String.format("%02X", v.length() / 2)).append(v);
		}
		return bytes(sb.toString());
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
