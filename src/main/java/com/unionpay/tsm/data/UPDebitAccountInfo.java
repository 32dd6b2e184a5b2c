/*
 * Bean pairing a debit account pan with its pin, both plain strings stored unchecked.
 */
package com.unionpay.tsm.data;

public class UPDebitAccountInfo {

	private String pan;
	private String pin;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
