// Stand-in for the card reader vendor SDK (not the vendor's code): the reader's error.
package com.dralero.exception;

public class DeviceException extends Exception {

	public DeviceException(String message) {
		super(message);
	}
}
