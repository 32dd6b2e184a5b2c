/*
 * Holds seId, appId and appVersion. The field is appId, not appAid as in sibling classes, so the
 * accessors are getAppId and setAppId. Unset fields are null.
 */
package com.unionpay.tsm.data.param;

public class UPGetAppInfoParam {

	private String seId;
	private String appId;
	private String appVersion;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
