/*
 * Gathers the inputs of an application apply request in one bean. These are seId, an alias type
 * stored as seIdAliasTpye, appAid and appVersion; account, cardholder, credit and debit account
 * objects from com.unionpay.tsm.data; and an int cardType. Accessors store and return values
 * directly, and the object fields start null.
 */
package com.unionpay.tsm.data.param;

import com.unionpay.tsm.data.UPAccountInfo;
import com.unionpay.tsm.data.UPCardHolderInfo;
import com.unionpay.tsm.data.UPCreditAccountInfo;
import com.unionpay.tsm.data.UPDebitAccountInfo;

public class UPAppApplyParam {

	private String seId;
	private String seIdAliasTpye;
	private String appAid;
	private String appVersion;
	/**
	 * The object fields keep the caller's reference, so edits made to that object after setting
	 * remain visible here.
	 */
	private UPAccountInfo accountInfo;
	private UPCardHolderInfo cardHolderInfo;
	private UPCreditAccountInfo creditAccountInfo;
	private UPDebitAccountInfo debitAccountInfo;
	/**
	 * This is an int, unlike the String cardType in UPAddonUniteAppApplyParam. It reads 0 until
	 * set, so 0 also covers the never-set case.
	 */
	private int cardType;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getSeIdAliasTpye() {
		return seIdAliasTpye;
	}

	public void setSeIdAliasTpye(String seIdAliasTpye) {
		this.seIdAliasTpye = seIdAliasTpye;
	}

	public String getAppAid() {
		return appAid;
	}

	public void setAppAid(String appAid) {
		this.appAid = appAid;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public UPAccountInfo getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(UPAccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public UPCardHolderInfo getCardHolderInfo() {
		return cardHolderInfo;
	}

	public void setCardHolderInfo(UPCardHolderInfo cardHolderInfo) {
		this.cardHolderInfo = cardHolderInfo;
	}

	public UPCreditAccountInfo getCreditAccountInfo() {
		return creditAccountInfo;
	}

	public void setCreditAccountInfo(UPCreditAccountInfo creditAccountInfo) {
		this.creditAccountInfo = creditAccountInfo;
	}

	public UPDebitAccountInfo getDebitAccountInfo() {
		return debitAccountInfo;
	}

	public void setDebitAccountInfo(UPDebitAccountInfo debitAccountInfo) {
		this.debitAccountInfo = debitAccountInfo;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}
}
