/*
 * Plain holder of three strings, seId, packageName and hostPackageName, with one getter and setter
 * each. The setters store values without checks, so unset fields read back as null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetAppListParam {

	private String seId;
	private String packageName;
	private String hostPackageName;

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
}
