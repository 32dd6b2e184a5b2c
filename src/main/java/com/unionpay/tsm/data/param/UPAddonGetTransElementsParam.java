/*
 * Five-string holder for seId, hostPackageName, appAid, appVersion and transType, each read and
 * written through a getter and setter. It has the same fields as UPGetTransElementsParam in this
 * package, plus hostPackageName. Setters store values unchecked, and unset fields are null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetTransElementsParam {

	private String seId;
	private String hostPackageName;
	private String appAid;
	private String appVersion;
	private String transType;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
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

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}
}
