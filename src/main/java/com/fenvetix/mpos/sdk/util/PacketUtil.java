package com.fenvetix.mpos.sdk.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PacketUtil {

	/** The trade's fields for the reader: each field's GBK bytes after a length byte. */
	public static byte[] defineBytes(String transCode, String seq, String userid,
			String termSn, String merchantid, String operatorNo, String stdtrnscur) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String field : new String[] { transCode, seq, userid, termSn,
				merchantid, operatorNo, stdtrnscur }) {
			byte[] b = (field == null ? "" : field).getBytes(Charset.forName("GBK"));
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}
}
