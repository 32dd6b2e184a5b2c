/*
 * Carries seId, hostPackageName and pan as plain strings through getter and setter pairs. Each
 * value is stored as given, and any field not yet set returns null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetAssociatedAppParam {

	private String seId;
	private String hostPackageName;
	private String pan;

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

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}
}
