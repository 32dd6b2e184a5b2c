/*
 * Single-field holder for seId, read and written as is; it is null until set.
 */
package com.unionpay.tsm.data.param;

public class UPGetSeAppListParam {

	private String seId;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}
}
