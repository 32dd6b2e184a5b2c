/*
 * Result body made from a status code and description, with a verifyResult string that can only be
 * set here.
 */
package com.unionpay.tsm.data.io.result;

public class UPUniteAppActiveResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String verifyResult;

	public UPUniteAppActiveResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setVerifyResult(String verifyResult) {
		this.verifyResult = verifyResult;
	}
}
