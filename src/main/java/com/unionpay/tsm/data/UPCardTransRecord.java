/*
 * Serializable record of one card transaction: merchant name, amount, type and time, each a plain
 * string.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPCardTransRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String asciiMerchantName;
	/**
	 * Amount and time are not parsed here, so their formats are whatever the setter receives.
	 */
	private String transAmount;
	private String transType;
	private String transTime;

	public String getAsciiMerchantName() {
		return asciiMerchantName;
	}

	public void setAsciiMerchantName(String asciiMerchantName) {
		this.asciiMerchantName = asciiMerchantName;
	}

	public String getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(String transAmount) {
		this.transAmount = transAmount;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}
}
