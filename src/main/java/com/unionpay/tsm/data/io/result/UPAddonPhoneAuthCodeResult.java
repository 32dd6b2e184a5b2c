/*
 * Result body built from a status code and description, plus an expireNote that can be set but not
 * read here.
 */
package com.unionpay.tsm.data.io.result;

public class UPAddonPhoneAuthCodeResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String expireNote;

	public UPAddonPhoneAuthCodeResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setExpireNote(String expireNote) {
		this.expireNote = expireNote;
	}
}
