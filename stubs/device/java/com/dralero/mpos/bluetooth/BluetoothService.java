// Stand-in for the card reader vendor SDK (not the vendor's code): the reader's Bluetooth link
// state (3 connected, 0 not).
package com.dralero.mpos.bluetooth;

public class BluetoothService {
	public static boolean isBlueLost = false;
	private static final BluetoothService instance = new BluetoothService();
	private volatile int state = 0;

	public static BluetoothService getInstance() {
		return instance;
	}

	public int getState() {
		return state;
	}

	void setState(int newState) {
		state = newState;
	}

	public void stop() {
		state = 0;
	}
}
