/*
 * Callbacks that report a task's start, progress, error (with resp code and message) and finish,
 * each tagged with the request code.
 */
package com.unionpay.tsm;

/**
 * 任务进度回调，whichApi为请求码
 */
public interface ProgressListener {

	void onStart(int whichApi, String appAid, String appName);

	void onProgress(int whichApi, int progress);

	void onError(int whichApi, String appAid, String appName, String resp,
			String msg);

	void onFinish(int whichApi, String appAid, String appName);
}
