// Stand-in for the card reader vendor SDK (not the vendor's code): connecting to the reader and
// discovery. connect answers at once; a run makes it fail with ReaderStandIn.linkFails(true).
package com.dralero.mpos.bluetooth;

import android.content.Context;

import com.dralero.cpmpos.ReaderStandIn;

public class BluetoothUtil {
	private static final BluetoothUtil instance = new BluetoothUtil();

	public interface ConnectionListener {
		void onStateChange(int newState);
	}

	public interface DiscoveryListener {
		void onStopSearch();

		void onSearchDevice(DiscoveredDevice device);
	}

	public static BluetoothUtil getInstance() {
		return instance;
	}

	public void openBluetooth() {
	}

	public void connect(String address, ConnectionListener listener, boolean secure) {
		if (ReaderStandIn.linkFailing()) {
			BluetoothService.getInstance().setState(0);
			listener.onStateChange(4);
			return;
		}
		BluetoothService.getInstance().setState(3);
		listener.onStateChange(3);
	}

	public void discovery(Context context, int seconds, DiscoveryListener listener) {
		for (DiscoveredDevice device : ReaderStandIn.discoverable()) {
			listener.onSearchDevice(device);
		}
		listener.onStopSearch();
	}

	public void stopDiscovery() {
	}

	public void stop() {
		BluetoothService.getInstance().stop();
	}
}
