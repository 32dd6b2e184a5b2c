/*
 * Six-string holder for seId, hostPacakageName, appAid, appVersion, pan and msisdn, each with a
 * getter and setter. It has the same fields as UPPhoneAuthCodeParam plus the host package field,
 * whose accessors keep the hostPacakageName spelling. Setters store values as given, and unset
 * fields are null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonPhoneAuthCodeParam {

	private String seId;
	private String hostPacakageName;
	private String appAid;
	private String appVersion;
	private String pan;
	private String msisdn;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getHostPacakageName() {
		return hostPacakageName;
	}

	public void setHostPacakageName(String hostPacakageName) {
		this.hostPacakageName = hostPacakageName;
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

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
}
