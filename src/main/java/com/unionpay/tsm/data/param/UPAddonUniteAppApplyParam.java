/*
 * Collects the inputs of an apply request in one mutable bean. These are the identifiers seId,
 * packageName and hostPackageName; the card and capture choices; a phone number and terms status;
 * device descriptors; an account hash, imei and macAddr; and optional credit or debit account
 * objects from com.unionpay.tsm.data. Every field has a plain getter and setter that neither
 * validates nor transforms the value.
 */
package com.unionpay.tsm.data.param;

import com.unionpay.tsm.data.UPCreditAccountInfo;
import com.unionpay.tsm.data.UPDebitAccountInfo;

public class UPAddonUniteAppApplyParam {

	private String seId;
	private String packageName;
	private String hostPackageName;
	private String cardType;
	/**
	 * This is the only primitive field. It reads 0, not null, until setCaptureMethod runs, so a
	 * zero cannot be told apart from a value that was never set.
	 */
	private int captureMethod;
	private String phoneNo;
	private String tncStatus;
	private String deviceLanguage;
	/**
	 * The device descriptors below are opaque strings, stored without any format or length checks.
	 */
	private String deviceName;
	private String extensiveDeviceLocation;
	private String fullDeviceNumber;
	private String deviceSIMNumber;
	private String accountIdHash;
	private String imei;
	private String macAddr;
	/**
	 * The credit and debit account setters store the caller's object reference, so later changes
	 * to that object show through this holder. Both start null, and either or both may be left
	 * unset.
	 */
	private UPCreditAccountInfo creditAccountInfo;
	private UPDebitAccountInfo debitAccountInfo;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCaptureMethod() {
		return captureMethod;
	}

	public void setCaptureMethod(int captureMethod) {
		this.captureMethod = captureMethod;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getTncStatus() {
		return tncStatus;
	}

	public void setTncStatus(String tncStatus) {
		this.tncStatus = tncStatus;
	}

	public String getDeviceLanguage() {
		return deviceLanguage;
	}

	public void setDeviceLanguage(String deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getExtensiveDeviceLocation() {
		return extensiveDeviceLocation;
	}

	public void setExtensiveDeviceLocation(String extensiveDeviceLocation) {
		this.extensiveDeviceLocation = extensiveDeviceLocation;
	}

	public String getFullDeviceNumber() {
		return fullDeviceNumber;
	}

	public void setFullDeviceNumber(String fullDeviceNumber) {
		this.fullDeviceNumber = fullDeviceNumber;
	}

	public String getDeviceSIMNumber() {
		return deviceSIMNumber;
	}

	public void setDeviceSIMNumber(String deviceSIMNumber) {
		this.deviceSIMNumber = deviceSIMNumber;
	}

	public String getAccountIdHash() {
		return accountIdHash;
	}

	public void setAccountIdHash(String accountIdHash) {
		this.accountIdHash = accountIdHash;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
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
}
