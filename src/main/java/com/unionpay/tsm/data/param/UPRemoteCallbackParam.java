/*
 * Carries the fields of a remote callback as strings. These are seID, taskID, an agent response
 * code and message, serviceID, a functionCallIdentifier, and the source and destination
 * transaction numbers and times. The four trans fields mirror those of UPApduTaskParam, but names
 * here use the ID spelling, such as getTaskID rather than getTaskId.
 */
package com.unionpay.tsm.data.param;

public class UPRemoteCallbackParam {

	private String seID;
	private String taskID;
	/**
	 * The agent response code and message are stored as plain strings; no code list and no pairing
	 * between the two is enforced here.
	 */
	private String agentRspCode;
	private String agentRspMsg;
	private String serviceID;
	private String functionCallIdentifier;
	/**
	 * The transaction number and time fields stay strings; no time format is parsed or checked.
	 */
	private String transNoSrc;
	private String transNoDest;
	private String transTimeSrc;
	private String transTimeDest;

	public String getSeID() {
		return seID;
	}

	public void setSeID(String seID) {
		this.seID = seID;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getAgentRspCode() {
		return agentRspCode;
	}

	public void setAgentRspCode(String agentRspCode) {
		this.agentRspCode = agentRspCode;
	}

	public String getAgentRspMsg() {
		return agentRspMsg;
	}

	public void setAgentRspMsg(String agentRspMsg) {
		this.agentRspMsg = agentRspMsg;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getFunctionCallIdentifier() {
		return functionCallIdentifier;
	}

	public void setFunctionCallIdentifier(String functionCallIdentifier) {
		this.functionCallIdentifier = functionCallIdentifier;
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
