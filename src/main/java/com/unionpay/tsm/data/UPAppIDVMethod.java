/*
 * Serializable holder for one type string that can be set but has no getter.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPAppIDVMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	public void setType(String type) {
		this.type = type;
	}
}
