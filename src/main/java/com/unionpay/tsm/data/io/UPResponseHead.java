/*
 * Response head with getters only for source and destination transaction numbers and times; each
 * stays null unless set by other means.
 */
package com.unionpay.tsm.data.io;

/**
 * 响应头：服务器下发的交易流水号和时间
 */
public class UPResponseHead {

	private String transNoSource;
	private String transNoDestination;
	private String transTimeSource;
	private String transTimeDestination;

	public String getTransNoSource() {
		return transNoSource;
	}

	public String getTransNoDestination() {
		return transNoDestination;
	}

	public String getTransTimeSource() {
		return transTimeSource;
	}

	public String getTransTimeDestination() {
		return transTimeDestination;
	}
}
