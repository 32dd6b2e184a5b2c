/*
 * Bean of two strings, seId and hostPackageName, set and read through unchecked accessors; both
 * start as null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetApplyListParam {

	private String seId;
	private String hostPackageName;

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
}
