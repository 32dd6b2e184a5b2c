/*
 * Result body exposing an APDU task array read-only, next to the inherited status.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPApduTaskListItem;

public class UPAppDataUpdateResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private UPApduTaskListItem[] apduTasks;

	public UPApduTaskListItem[] getApduTasks() {
		return apduTasks;
	}
}
