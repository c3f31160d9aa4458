package com.fenvetix.mpos.sdk.util;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.List;

public class HashUtil {

	/** lower-case hex MD5 of the UTF-8 text; null counts as "" */
	public static String MD5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(
					(text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String addFrontZero(String s, int length) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static byte[] sysCopy(List<byte[]> list) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b : list) {
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}
}
