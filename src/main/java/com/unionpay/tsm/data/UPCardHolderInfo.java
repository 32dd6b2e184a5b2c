/*
 * Bean grouping card-holder details: name, id type, id number, SMS auth code and msisdn, all
 * strings.
 */
package com.unionpay.tsm.data;

public class UPCardHolderInfo {

	private String cardHolderName;
	private String idType;
	private String idNo;
	private String smsAuthCode;
	private String msisdn;

	public String getCardHolderName() {
		return cardHolderName;
	}

	/**
	 * No setter here checks format or length; any string, null included, is stored as given.
	 */
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getSmsAuthCode() {
		return smsAuthCode;
	}

	public void setSmsAuthCode(String smsAuthCode) {
		this.smsAuthCode = smsAuthCode;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
}
