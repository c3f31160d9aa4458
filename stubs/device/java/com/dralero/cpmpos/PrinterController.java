// Stand-in for the card reader vendor SDK (not the vendor's code): the Bluetooth receipt
// printer. Keeps every job it is sent (ReaderStandIn.printerJobs()).
package com.dralero.cpmpos;

import android.content.Context;

public class PrinterController {

	public PrinterController(Context context, Object device) {
	}

	public boolean doPrint(byte[] data) {
		if (ReaderStandIn.printerRefuses) {
			return false;
		}
		ReaderStandIn.printerJobs.add(data);
		return true;
	}
}
