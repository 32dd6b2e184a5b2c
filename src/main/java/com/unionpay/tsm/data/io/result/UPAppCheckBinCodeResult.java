/*
 * Result body built with a status, then given card type, issuer icon, issuer name and tcUrl
 * through setters that have no getters.
 */
package com.unionpay.tsm.data.io.result;

public class UPAppCheckBinCodeResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String cardType;
	private String issuerIcon;
	private String issuerName;
	private String tcUrl;

	/**
	 * Fields other than the status stay null until each setter is called.
	 */
	public UPAppCheckBinCodeResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setIssuerIcon(String issuerIcon) {
		this.issuerIcon = issuerIcon;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public void setTCUrl(String tcUrl) {
		this.tcUrl = tcUrl;
	}
}
