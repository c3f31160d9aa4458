// Stand-in for the card reader vendor SDK (not the vendor's code): the reader's callbacks.
package com.dralero.cpmpos;

public interface MposListener {

	void onDisconnectMPOS();

	void onWaitingForCardSwipe();

	void onWaitingForPinEnter();

	void onCardSwipeDetected(int errorCode);

	void onPinEnterDetected(int errorCode);

	void onTimeout(int timerNo);

	void onSwipeCompletedWithAll(String ksn, String deviceRandom, String pan,
			String serviceCode, byte[] track_random, byte[] track, byte[] checkCode);

	void onPinInputCompleted(byte[] enPin, String pinKsn, int encryptType);

	void onInputPinCompleted(byte[] enPin);

	void onTradeStart(byte[] transType);

	void onPackReslut(byte[] result);

	void onUnPackReslut(byte[] result);

	void onAllRecordData(byte[] result);

	void onStartPbocReslut(byte[] tlvData, String mode, byte[] cusMac);

	void onSecondPbocReslut(byte[] tlvData);

	void onUpdateResult(int progress, boolean ret);

	void onSecondPbocDetected(int errorCode);

	void onPbocDetected(int errorCode);
}
