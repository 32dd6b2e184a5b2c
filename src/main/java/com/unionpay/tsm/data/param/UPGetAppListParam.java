/*
 * Wraps one seID string, accessed as getSeID and setSeID; it is null until set.
 */
package com.unionpay.tsm.data.param;

public class UPGetAppListParam {

	private String seID;

	public String getSeID() {
		return seID;
	}

	public void setSeID(String seID) {
		this.seID = seID;
	}
}
