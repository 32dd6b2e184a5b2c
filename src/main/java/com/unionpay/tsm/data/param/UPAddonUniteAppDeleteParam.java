/*
 * Holds seId, packageName, hostPackageName, mpanId and mReason as strings. The last field's
 * accessors are getmReason and setmReason, with a lower-case m after get and set, while mpanId
 * uses getMpanId. Callers must use these exact names.
 */
package com.unionpay.tsm.data.param;

public class UPAddonUniteAppDeleteParam {

	private String seId;
	private String packageName;
	private String hostPackageName;
	private String mpanId;
	private String mReason;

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

	public String getMpanId() {
		return mpanId;
	}

	public void setMpanId(String mpanId) {
		this.mpanId = mpanId;
	}

	public String getmReason() {
		return mReason;
	}

	public void setmReason(String mReason) {
		this.mReason = mReason;
	}
}
