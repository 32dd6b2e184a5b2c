/*
 * Bean of three strings, seId, hostPackageName and transStatus, each exposed by a getter and
 * setter. transStatus is kept as free text, with no set of allowed values enforced here, and unset
 * fields are null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonGetSeAppListParam {

	private String seId;
	private String hostPackageName;
	private String transStatus;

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

	public String getTransStatus() {
		return transStatus;
	}

	public void setTransStatus(String transStatus) {
		this.transStatus = transStatus;
	}
}
