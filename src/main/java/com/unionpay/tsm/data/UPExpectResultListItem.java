/*
 * Holds one array of expected results; the getter returns that same array, so changes to it alter
 * this item.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPExpectResultListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] expectResult;

	public String[] getExpectResult() {
		return expectResult;
	}
}
