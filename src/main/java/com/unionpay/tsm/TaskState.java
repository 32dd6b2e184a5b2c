/*
 * Mutable holder for the running task's app id and progress; both fields are public and read or
 * written directly.
 */
package com.unionpay.tsm;

/**
 * 正在执行的任务的状态
 */
public class TaskState {

	public String appId;
	public int progress;
}
