/*
 * Bundles an array of APDU strings with a taskId and the source and destination transaction
 * numbers and times, all as strings behind plain accessors. Unset fields, including the array, are
 * null.
 */
package com.unionpay.tsm.data.param;

public class UPApduTaskParam {

	private String[] apdu;
	private String taskId;
	private String transNoSrc;
	private String transNoDest;
	private String transTimeSrc;
	private String transTimeDest;

	public String[] getApdu() {
		return apdu;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later writes to that array change what
	 * getApdu returns.
	 */
	public void setApdu(String[] apdu) {
		this.apdu = apdu;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTransNoSrc() {
		return transNoSrc;
	}

	public void setTransNoSrc(String transNoSrc) {
		this.transNoSrc = transNoSrc;
	}

	public String getTransNoDest() {
		return transNoDest;
	}

	public void setTransNoDest(String transNoDest) {
		this.transNoDest = transNoDest;
	}

	public String getTransTimeSrc() {
		return transTimeSrc;
	}

	public void setTransTimeSrc(String transTimeSrc) {
		this.transTimeSrc = transTimeSrc;
	}

	public String getTransTimeDest() {
		return transTimeDest;
	}

	public void setTransTimeDest(String transTimeDest) {
		this.transTimeDest = transTimeDest;
	}
}
