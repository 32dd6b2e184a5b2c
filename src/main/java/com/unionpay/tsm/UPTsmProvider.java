/*
 * Runs the BLE key exchange on top of BaseTsmService. It marks a current task, sends an encrypted
 * request under request code 39 and, when the server answers with the continue status, runs the
 * APDU tasks it sent and copies their bleSessionKey into the result. The same Bundle from
 * sendEncrypted is returned, with resp "0000" on success or an error code and msg otherwise, and
 * the outcome is also reported through sendProgress.
 */
package com.unionpay.tsm;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.unionpay.tsm.data.UPApduTaskListItem;
import com.unionpay.tsm.data.io.UPResponse;
import com.unionpay.tsm.data.io.result.UPAppDownloadFirstResult;
import com.unionpay.tsm.data.param.UPBleKeyExchangeParam;
import com.unionpay.tsm.se.SecureElement;

/**
 * TSM服务的实现，由UPTsmService创建
 */
public class UPTsmProvider extends BaseTsmService {

	public UPTsmProvider(Context context, SecureElement seChannel) {
		super(context, seChannel);
	}

	/**
	 * 建立BLE安全通道：执行服务器下发的APDU任务，返回bleSessionKey
	 */
	@Override
	public Bundle bleKeyExchange(UPBleKeyExchangeParam param) {
		// currentTask is a field shared with the base class; it is set here before any request and
		// reset to null once the channel closes.
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 39, 0, param.getAppAid(), "", "", "");

		// Later steps only add or overwrite resp, msg and bleSessionKey in this bundle, so any
		// other entries from sendEncrypted reach the caller unchanged.
		Bundle bundle = sendEncrypted(39, "POST", buildRequest(39, param));
		if ("0000".equals(bundle.getString("resp"))) {
			UPResponse<UPAppDownloadFirstResult> apduTaskResp = fromJson(
					bundle.getString("msg"),
					new TypeToken<UPResponse<UPAppDownloadFirstResult>>() {
					}.getType());
			// A msg that does not yield a response object becomes resp 10016 with an empty msg,
			// which then takes the error report below.
			if (apduTaskResp == null) {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			} else if (apduTaskResp.isContinue()) {
				UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody()
						.getApduTasks();
				Bundle taskBundle = runApduTasks(39, param.getAppAid(), "",
						apduTaskListItems, apduTaskResp.getHead());
				String resp = taskBundle.getString("resp");
				if ("0000".equals(resp)) {
					bundle.putString("bleSessionKey",
							taskBundle.getString("bleSessionKey"));
				} else {
					// A failed task replaces the earlier 0000, so the caller sees the task's own
					// resp and msg.
					bundle.putString("resp", resp);
					bundle.putString("msg", taskBundle.getString("msg"));
				}
			} else {
				bundle.putString("resp", apduTaskResp.getBody().getStatus()
						.getStatusCode());
				bundle.putString("msg", apduTaskResp.getBody().getStatus()
						.getStatusDescription());
			}
		}
		// Runs after every branch above, so the SE channel is closed whether the exchange worked
		// or not.
		seChannel.closeChannel();
		currentTask = null;

		// The final resp picks the report: 0000 sends code 4 with progress 100, and 10016, for
		// example, sends code 3 with that resp and its msg.
		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 39, 100, param.getAppAid(), "", "", "");
		} else {
			sendProgress(3, 39, 0, param.getAppAid(), "", resp,
					bundle.getString("msg"));
		}
		return bundle;
	}
}
