/*
 * Base of the result bodies, holding one status: null after the no-argument constructor, a new
 * UPResponseStatus after the two-argument one. UPResponse reads it when its own status is null.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.io.UPResponseStatus;

import java.io.Serializable;

/**
 * 所有响应体的基类，携带处理状态
 */
public class UPBaseResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private UPResponseStatus status;

	public UPBaseResult() {
	}

	public UPBaseResult(String statusCode, String statusDescription) {
		this.status = new UPResponseStatus(statusCode, statusDescription);
	}

	public UPResponseStatus getStatus() {
		return status;
	}
}
