/*
 * Status code and description set once by the constructor and then only read, as no setters exist;
 * UPResponse compares the code with 0000 and 0001.
 */
package com.unionpay.tsm.data.io;

import java.io.Serializable;

/**
 * 响应状态：状态码和描述
 */
public class UPResponseStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String statusCode;
	private String statusDescription;

	public UPResponseStatus(String statusCode, String statusDescription) {
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
