// Stand-in for the card reader vendor SDK (not the vendor's code): a reader found by discovery.
package com.dralero.mpos.bluetooth;

public class DiscoveredDevice {
	private String name;
	private String address;

	public DiscoveredDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
