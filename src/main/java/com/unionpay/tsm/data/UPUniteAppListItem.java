/*
 * Serializable app-list entry filled only through setters: aid, icon, name, card type, mpan and
 * instance status, issuer name, last digits, mpan and mpanId.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPUniteAppListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appAid;
	private String appIcon;
	private String appName;
	private String cardType;
	/**
	 * Two separate status strings are kept; setting mpanStatus leaves instanceStatus untouched and
	 * the reverse.
	 */
	private String mpanStatus;
	private String instanceStatus;
	private String issuerName;
	private String lastDigits;
	private String mpan;
	private String mpanId;

	/**
	 * With no getters, code using this class can only write these fields; reading them needs other
	 * means such as reflection.
	 */
	public void setAppAid(String appAid) {
		this.appAid = appAid;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setMpanStatus(String mpanStatus) {
		this.mpanStatus = mpanStatus;
	}

	public void setInstanceStatus(String instanceStatus) {
		this.instanceStatus = instanceStatus;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public void setLastDigits(String lastDigits) {
		this.lastDigits = lastDigits;
	}

	public void setMpan(String mpan) {
		this.mpan = mpan;
	}

	public void setMpanId(String mpanId) {
		this.mpanId = mpanId;
	}
}
