/*
 * Timer task that, when it fires, cancels the handler's activity with result 1.
 */
package com.fenvetix.signature;

import java.util.TimerTask;

class ReversalTimeoutTask extends TimerTask {

	final SignatureHandler handler;

	ReversalTimeoutTask(SignatureHandler h) {
		handler = h;
	}

	@Override
	public void run() {
		handler.activity.cancel();
	}

}
