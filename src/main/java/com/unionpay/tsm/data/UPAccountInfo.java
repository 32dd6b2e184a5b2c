/*
 * Plain bean holding an account type and an account limit as strings; both stay null until set.
 */
package com.unionpay.tsm.data;

public class UPAccountInfo {

	private String accountType;
	private String accountLimit;

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountLimit() {
		return accountLimit;
	}

	public void setAccountLimit(String accountLimit) {
		this.accountLimit = accountLimit;
	}
}
