/*
 * Result body with a settable seId and a read-only APDU task array, plus the inherited status.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPApduTaskListItem;

public class UPInfoCompareResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String seId;
	private UPApduTaskListItem[] apduTasks;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public UPApduTaskListItem[] getApduTasks() {
		return apduTasks;
	}
}
