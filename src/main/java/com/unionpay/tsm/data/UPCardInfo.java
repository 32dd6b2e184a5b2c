/*
 * Serializable bean for card data: pan, valid date, balance, source balance and cVN2, all kept as
 * strings.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPCardInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after changes that Java
	 * serialization treats as compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String pan;
	private String validDate;
	/**
	 * Balances are strings, so no numeric parsing or rounding happens in this class.
	 */
	private String balance;
	private String srcBalance;
	private String cVN2;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getSrcBalance() {
		return srcBalance;
	}

	public void setSrcBalance(String srcBalance) {
		this.srcBalance = srcBalance;
	}

	public String getCVN2() {
		return cVN2;
	}

	public void setCVN2(String cVN2) {
		this.cVN2 = cVN2;
	}
}
