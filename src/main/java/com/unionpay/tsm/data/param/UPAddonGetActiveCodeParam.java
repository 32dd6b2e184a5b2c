/*
 * Parameter bean with seId, mPacakageName, hostPacakageName, activeType and mPanId strings, each
 * stored unchecked and null until set.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetActiveCodeParam {

	private String seId;
	private String mPacakageName;
	private String hostPacakageName;
	private String activeType;
	private String mPanId;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	/**
	 * Accessor names differ in case: getmPacakageName keeps a lower-case m, while getMPanId
	 * capitalises it.
	 */
	public String getmPacakageName() {
		return mPacakageName;
	}

	public void setmPacakageName(String mPacakageName) {
		this.mPacakageName = mPacakageName;
	}

	public String getHostPacakageName() {
		return hostPacakageName;
	}

	public void setHostPacakageName(String hostPacakageName) {
		this.hostPacakageName = hostPacakageName;
	}

	public String getActiveType() {
		return activeType;
	}

	public void setActiveType(String activeType) {
		this.activeType = activeType;
	}

	public String getMPanId() {
		return mPanId;
	}

	public void setMPanId(String mPanId) {
		this.mPanId = mPanId;
	}
}
