/*
 * Parameter bean with seId, packageName, hostPacakageName, hostHash and sPan strings; setters
 * store values as given.
 */
package com.unionpay.tsm.data.param;

public class UPAddonCheckBinCodeParam {

	private String seId;
	/**
	 * packageName and hostPacakageName are distinct fields, so setting one never fills the other.
	 */
	private String packageName;
	private String hostPacakageName;
	/**
	 * hostHash is kept as a plain string; no hashing is computed in this class.
	 */
	private String hostHash;
	private String sPan;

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

	public String getHostPacakageName() {
		return hostPacakageName;
	}

	public void setHostPacakageName(String hostPacakageName) {
		this.hostPacakageName = hostPacakageName;
	}

	public String getHostHash() {
		return hostHash;
	}

	public void setHostHash(String hostHash) {
		this.hostHash = hostHash;
	}

	public String getSPan() {
		return sPan;
	}

	public void setSPan(String sPan) {
		this.sPan = sPan;
	}
}
