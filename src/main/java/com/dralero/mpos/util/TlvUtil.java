package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV, one level: constructed tags keep their whole value. */
public class TlvUtil {

	public static Map<String, String> tlvToMap(String hex) {
		return tlvToMap(HexUtil.hexStr2Bytes(hex));
	}

	public static Map<String, String> tlvToMap(byte[] data) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i] & 0x80) != 0) {
					i++;
				}
				i++;
			}
			if (i >= data.length) {
				break;
			}
			String tag = HexUtil.byte2HexStr(data, tagStart, i - tagStart);
			int len = data[i++] & 0xFF;
			if ((len & 0x80) != 0) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n && i < data.length; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				break;
			}
			map.put(tag, HexUtil.byte2HexStr(data, i, len));
			i += len;
		}
		return map;
	}

	public static byte[] mapToTlv(Map<String, String> map) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : map.entrySet()) {
			byte[] tag = HexUtil.hexStr2Bytes(e.getKey());
			byte[] value = HexUtil.hexStr2Bytes(e.getValue());
			out.write(tag, 0, tag.length);
			if (value.length > 0xFF) {
				out.write(0x82);
				out.write(value.length >> 8);
			} else if (value.length > 0x7F) {
				out.write(0x81);
			}
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}
}
