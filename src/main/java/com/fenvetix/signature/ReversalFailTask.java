/*
 * Timer task that, once fired, cancels the handler's activity with result code 1.
 */
package com.fenvetix.signature;

import java.util.TimerTask;

class ReversalFailTask extends TimerTask {

	final SignatureHandler handler;

	ReversalFailTask(SignatureHandler h) {
		handler = h;
	}

	@Override
	public void run() {
		handler.activity.cancel();
	}

}
