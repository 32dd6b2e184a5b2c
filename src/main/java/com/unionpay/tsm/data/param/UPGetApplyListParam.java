/*
 * Wraps a single seId string behind a getter and setter; it is null until set.
 */
package com.unionpay.tsm.data.param;

public class UPGetApplyListParam {

	private String seId;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}
}
