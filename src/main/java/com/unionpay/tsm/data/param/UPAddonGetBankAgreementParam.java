/*
 * Holds seId, issuerId and cardType as strings. Each setter stores its argument unchanged and each
 * getter returns it, with null until set.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetBankAgreementParam {

	private String seId;
	private String issuerId;
	private String cardType;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
