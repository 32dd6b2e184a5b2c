/*
 * Pairs an int applyId with a string hostPackageName. applyId reads 0 and the name reads null
 * until their setters run.
 */
package com.unionpay.tsm.data.param;

public class UPAddonHideApplyParam {

	private int applyId;
	private String hostPackageName;

	public int getApplyId() {
		return applyId;
	}

	public void setApplyId(int applyId) {
		this.applyId = applyId;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}
}
