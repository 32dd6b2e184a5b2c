/*
 * Holds seId, packageName, hostPackageName and mPanId as strings. The last one is reached through
 * getmPanId and setmPanId, spelled with a lower-case m after get and set. Values are stored
 * unchecked and default to null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonUniteAppDownloadParam {

	private String seId;
	private String packageName;
	private String hostPackageName;
	private String mPanId;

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

	public String getmPanId() {
		return mPanId;
	}

	public void setmPanId(String mPanId) {
		this.mPanId = mPanId;
	}
}
