/*
 * Bean for credit account input: pan, cvn2 and expiry date as strings, null until set, with no
 * checks on their format.
 */
package com.unionpay.tsm.data;

public class UPCreditAccountInfo {

	private String pan;
	private String cvn2;
	private String expiryDate;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getCvn2() {
		return cvn2;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
}
