/*
 * Channel to the secure element that takes APDUs as hex text or raw bytes.
 */
package com.unionpay.tsm.se;

/**
 * 与安全元件（SE）交换APDU的通道
 */
public interface SecureElement {

	/**
	 * @return 卡片的应答（含状态字）的十六进制文本
	 */
	String transmitHex(String apdu);

	byte[] transmit(byte[] apdu);

	void closeChannel();
}
