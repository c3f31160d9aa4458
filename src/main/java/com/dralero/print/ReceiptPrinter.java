package com.dralero.print;

import android.graphics.Bitmap;

import java.util.Map;

public interface ReceiptPrinter {
	void printRecuWhithSign(Map<Byte, String> data, Bitmap sign, int type);
}
