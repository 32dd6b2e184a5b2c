/*
 * Status-only result body made from a status code and description.
 */
package com.unionpay.tsm.data.io.result;

public class UPAppApplyResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	public UPAppApplyResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}
}
