// Stand-in for the card reader vendor SDK (not the vendor's code): the reader's version info.
package com.dralero.cpmpos;

public class MposVersionInfo {
	private String model;
	private String softwareVer;
	private String hardwareVer;
	private String sn;
	private int vendorId;
	private byte[] productId;

	public MposVersionInfo(String model, String softwareVer, String hardwareVer,
			String sn, int vendorId, byte[] productId) {
		this.model = model;
		this.softwareVer = softwareVer;
		this.hardwareVer = hardwareVer;
		this.sn = sn;
		this.vendorId = vendorId;
		this.productId = productId;
	}

	public String getMPOSModel() {
		return model;
	}

	public String getSoftwareVer() {
		return softwareVer;
	}

	public String getHardWarever() {
		return hardwareVer;
	}

	public String getCMPOSSN() {
		return sn;
	}

	public int getVendorID() {
		return vendorId;
	}

	public byte[] getProductId() {
		return productId;
	}
}
