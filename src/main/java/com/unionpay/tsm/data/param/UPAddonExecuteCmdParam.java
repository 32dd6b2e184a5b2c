/*
 * Parameter bean of four strings, seId, ssid, sign and hostPackageName, all null until set.
 */
package com.unionpay.tsm.data.param;

public class UPAddonExecuteCmdParam {

	private String seId;
	private String ssid;
	/**
	 * sign is stored as received; this class neither computes nor verifies it.
	 */
	private String sign;
	private String hostPackageName;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}
}
