/*
 * Read-only entry of an APDU task list: an int percent, a string id and a blocked flag, with
 * getters but no setters.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPApduTaskListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int percent;
	private String id;
	private boolean blocked;

	public int getPercent() {
		return percent;
	}

	public String getId() {
		return id;
	}

	public boolean getBlocked() {
		return blocked;
	}
}
