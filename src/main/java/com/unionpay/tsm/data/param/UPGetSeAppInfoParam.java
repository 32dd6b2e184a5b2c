/*
 * Holds seId, appAid and appVersion as strings with plain getters and setters. It stores the same
 * fields as UPAppDataUpdateParam, and each reads null until set.
 */
package com.unionpay.tsm.data.param;

public class UPGetSeAppInfoParam {

	private String seId;
	private String appAid;
	private String appVersion;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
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
}
