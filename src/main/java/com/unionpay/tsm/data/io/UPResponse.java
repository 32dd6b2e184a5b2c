/*
 * Generic server response with a head, an optional top-level status and a typed body. Every status
 * check goes through getStatus, which falls back to the body's status when the top-level one is
 * null and the body is a UPBaseResult.
 */
package com.unionpay.tsm.data.io;

import com.unionpay.tsm.data.io.result.UPBaseResult;

/**
 * 服务器响应：响应头、状态和响应体
 */
public class UPResponse<T> {

	/**
	 * 服务器要求继续执行下发的APDU任务
	 */
	private static final String STATUS_CONTINUE = "0001";
	private static final String STATUS_SUCCESS = "0000";

	private UPResponseHead head;
	private UPResponseStatus status;
	private T body;

	public UPResponseHead getHead() {
		return head;
	}

	/**
	 * 响应自身没有状态时，取响应体中的状态
	 */
	public UPResponseStatus getStatus() {
		if (status == null && body instanceof UPBaseResult) {
			return ((UPBaseResult) body).getStatus();
		}
		return status;
	}

	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}

	public boolean isSuccess() {
		return hasStatus(STATUS_SUCCESS);
	}

	public boolean isContinue() {
		return hasStatus(STATUS_CONTINUE);
	}

	/**
	 * Tests the same 0000 code as isSuccess.
	 */
	public boolean isTaskSuccess() {
		return hasStatus(STATUS_SUCCESS);
	}

	/**
	 * Returns false when neither place has a status, e.g. status null and body null gives
	 * isContinue false instead of an exception.
	 */
	private boolean hasStatus(String code) {
		UPResponseStatus responseStatus = getStatus();
		return responseStatus != null
				&& code.equals(responseStatus.getStatusCode());
	}
}
