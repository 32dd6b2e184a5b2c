/*
 * Converts between hex text and bytes, finds values in hex BER-TLV data, and provides MD5, number
 * formatting and XOR key derivation. encode and decode are message-level wrappers over hexToBytes
 * and bytesToHex. bytesToHex goes through leadingBytesToHex and byteToHex, so all hex output comes
 * from the uppercase table HEX.
 */
package com.unionpay.tsm.se;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * 十六进制、TLV和摘要等编解码工具
 */
public final class ByteCodec {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte[] hexToBytes(String hex) {
		// Two characters make one byte, so an odd trailing character is never read; a pair that is
		// not hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2),
					16);
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		return leadingBytesToHex(bytes, bytes.length);
	}

	public static String byteToHex(byte b) {
		// Masking after the shift removes sign extension. For example, byte 0xA5 is -91, (b >> 4)
		// & 0xf is 0xA and b & 0xf is 5, which gives "A5".
		return "" + HEX[(b >> 4) & 0xf] + HEX[b & 0xf];
	}

	/**
	 * @return 前length个字节的十六进制文本
	 */
	public static String leadingBytesToHex(byte[] bytes, int length) {
		StringBuilder builder = new StringBuilder();
		// length must not exceed bytes.length, or the array index fails.
		for (int i = 0; i < length; i++) {
			builder.append(byteToHex(bytes[i]));
		}
		return builder.toString();
	}

	/**
	 * 报文以字节发送：十六进制文本转为字节
	 */
	public static byte[] encode(String message) {
		return hexToBytes(message);
	}

	/**
	 * 收到的字节转回十六进制文本
	 */
	public static String decode(byte[] data) {
		return bytesToHex(data);
	}

	/**
	 * 在BER-TLV数据（十六进制）中查找标签的值，包括构造型标签内嵌套的数据；找不到时返回""
	 */
	public static String getTlvValue(String tlv, String tag) {
		if (tlv == null) {
			return "";
		}
		int pos = 0;
		// A trailing odd character is dropped so that every substring below covers whole bytes.
		int end = tlv.length() - tlv.length() % 2;
		try {
			while (pos + 4 <= end) {
				int start = pos;
				int first = Integer.parseInt(tlv.substring(pos, pos + 2), 16);
				pos += 2;
				// 00 and FF bytes between objects are treated as padding and skipped.
				if (first == 0x00 || first == 0xFF) {
					continue;
				}
				// When the low five bits are all set, the tag has more than one byte. Each
				// following byte with bit 0x80 set continues the tag, and the first byte without
				// it ends the tag. For 9F0A, the byte 0x0A ends the tag at "9F0A".
				if ((first & 0x1F) == 0x1F) {
					while ((Integer.parseInt(tlv.substring(pos, pos + 2), 16) & 0x80) != 0) {
						pos += 2;
					}
					pos += 2;
				}
				String currentTag = tlv.substring(start, pos);
				int length = Integer.parseInt(tlv.substring(pos, pos + 2), 16);
				pos += 2;
				// Long form: 0x81 0x90 gives count 1 and length 0x90, which is 144 value bytes.
				if (length > 0x80) {
					int count = length & 0x7F;
					length = Integer.parseInt(tlv.substring(pos, pos + 2 * count), 16);
					pos += 2 * count;
				}
				// If a value runs past the end of the data, the whole search returns empty.
				if (pos + 2 * length > end) {
					return "";
				}
				String value = tlv.substring(pos, pos + 2 * length);
				pos += 2 * length;
				if (currentTag.equalsIgnoreCase(tag)) {
					return value;
				}
				// Bit 0x20 marks a constructed tag, and its value is searched recursively. In
				// 6F059F0A020102, tag 6F does not match 9F0A, so the search enters 9F0A020102 and
				// returns 0102.
				if ((first & 0x20) != 0) {
					String inner = getTlvValue(value, tag);
					if (inner.length() > 0) {
						return inner;
					}
				}
			}
		} catch (RuntimeException e) {
			// 数据不是合法的TLV，视为找不到
		}
		return "";
	}

	/**
	 * @return UTF-8文本的MD5摘要（大写十六进制）
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return bytesToHex(digest.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String formatNumber(long number, String pattern) {
		return new DecimalFormat(pattern).format(number);
	}

	/**
	 * 由服务器下发的加密因子和会话密钥（均为十六进制）逐字节异或得到数据加密密钥
	 */
	public static byte[] deriveKey(String encryptKey, String sessionKey) {
		byte[] key = hexToBytes(encryptKey);
		byte[] session = hexToBytes(sessionKey);
		// Session bytes repeat cyclically: key 1122 with session 01 gives 1023. The result is as
		// long as encryptKey.
		for (int i = 0; i < key.length; i++) {
			key[i] ^= session[i % session.length];
		}
		return key;
	}
}
