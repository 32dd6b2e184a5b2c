/*
 * Wraps one int applyId, which reads 0 until setApplyId is called.
 */
package com.unionpay.tsm.data.param;

public class UPHideApplyParam {

	private int applyId;

	public int getApplyId() {
		return applyId;
	}

	public void setApplyId(int applyId) {
		this.applyId = applyId;
	}
}
