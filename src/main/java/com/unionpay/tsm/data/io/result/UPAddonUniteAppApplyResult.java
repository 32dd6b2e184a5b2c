/*
 * Result body created with a status and then filled by setters: app aid, icon, last digits, mpan,
 * mpanId and an array of IDV methods, none with a getter.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPAppIDVMethod;

public class UPAddonUniteAppApplyResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String appAid;
	private String appIcon;
	private String lastDigits;
	private String mpan;
	private String mpanId;
	private UPAppIDVMethod[] idvMethods;

	/**
	 * Every field besides the status stays null until its setter is called.
	 */
	public UPAddonUniteAppApplyResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setAppAid(String appAid) {
		this.appAid = appAid;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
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

	/**
	 * Stores the caller's array itself, so later changes to that array show through.
	 */
	public void setIdvMethods(UPAppIDVMethod[] idvMethods) {
		this.idvMethods = idvMethods;
	}
}
