/*
 * Runs a secure element's app lifecycle and query operations against a TSM server, and relays the
 * server's APDU scripts to the card. Each public operation turns a typed parameter object into
 * request text with buildRequest and posts it through sendEncrypted, which first negotiates a
 * session key when none is set or the server rejects the current one. The JSON reply is parsed
 * with Gson, usually through postAndParse. Operations that change the card get back lists of APDU
 * tasks; runApduTasks and executeApdus send each round's APDUs to seChannel and post the responses
 * back, repeating until the server stops asking to continue. Results travel as Bundles whose
 * "resp" is "0000" on success, while progress events pass through a Handler to the registered
 * ProgressListeners and currentTask marks a tracked operation as running.
 */
package com.unionpay.tsm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.unionpay.tsm.data.UPAccountInfo;
import com.unionpay.tsm.data.UPApduTaskListItem;
import com.unionpay.tsm.data.UPCardHolderInfo;
import com.unionpay.tsm.data.UPCreditAccountInfo;
import com.unionpay.tsm.data.UPDebitAccountInfo;
import com.unionpay.tsm.data.UPExpectResultListItem;
import com.unionpay.tsm.data.io.UPResponse;
import com.unionpay.tsm.data.io.UPResponseHead;
import com.unionpay.tsm.data.io.result.UPAccountInfoInquiryResult;
import com.unionpay.tsm.data.io.result.UPAppCheckBinCodeResult;
import com.unionpay.tsm.data.io.result.UPAddonExchangeSessionKeyResult;
import com.unionpay.tsm.data.io.result.UPAddonGetAccountInfoResult;
import com.unionpay.tsm.data.io.result.UPAddonGetAppDetailResult;
import com.unionpay.tsm.data.io.result.UPAddonGetAppListResult;
import com.unionpay.tsm.data.io.result.UPAddonGetApplyListResult;
import com.unionpay.tsm.data.io.result.UPAddonGetAssociatedAppResult;
import com.unionpay.tsm.data.io.result.UPAddonGetBankAgreementResult;
import com.unionpay.tsm.data.io.result.UPAddonGetSeAppListResult;
import com.unionpay.tsm.data.io.result.UPAddonGetTransElementsResult;
import com.unionpay.tsm.data.io.result.UPAddonHideApplyResult;
import com.unionpay.tsm.data.io.result.UPAddonPhoneAuthCodeResult;
import com.unionpay.tsm.data.io.result.UPAddonUniteAppApplyResult;
import com.unionpay.tsm.data.io.result.UPApduTaskResult;
import com.unionpay.tsm.data.io.result.UPAppApplyResult;
import com.unionpay.tsm.data.io.result.UPAppDataUpdateResult;
import com.unionpay.tsm.data.io.result.UPAppDeleteResult;
import com.unionpay.tsm.data.io.result.UPAppDownloadFirstResult;
import com.unionpay.tsm.data.io.result.UPAppInfoInquiryResult;
import com.unionpay.tsm.data.io.result.UPAppListInquiryResult;
import com.unionpay.tsm.data.io.result.UPAppSearchResult;
import com.unionpay.tsm.data.io.result.UPApplyHiddenResult;
import com.unionpay.tsm.data.io.result.UPDeviceModelCheckedResult;
import com.unionpay.tsm.data.io.result.UPEseApplyListInquiryResult;
import com.unionpay.tsm.data.io.result.UPGetTransElementsResult;
import com.unionpay.tsm.data.io.result.UPInfoCompareResult;
import com.unionpay.tsm.data.io.result.UPMenuConfigInquiryResult;
import com.unionpay.tsm.data.io.result.UPMetroStationDataSyncResult;
import com.unionpay.tsm.data.io.result.UPPhoneAuthCodeResult;
import com.unionpay.tsm.data.io.result.UPSeAppInfoInquiryResult;
import com.unionpay.tsm.data.io.result.UPSeAppListInquiryResult;
import com.unionpay.tsm.data.io.result.UPSupportedCardTypeListResult;
import com.unionpay.tsm.data.io.result.UPSupportedDevices;
import com.unionpay.tsm.data.io.result.UPUniteAppActiveResult;
import com.unionpay.tsm.data.io.result.UPUniteAppListResult;
import com.unionpay.tsm.data.param.UPAccountInfoInquiryParam;
import com.unionpay.tsm.data.param.UPAddonAppDataUpdateParam;
import com.unionpay.tsm.data.param.UPAddonAppDeleteParam;
import com.unionpay.tsm.data.param.UPAddonAppDownloadApplyParam;
import com.unionpay.tsm.data.param.UPAddonAppDownloadParam;
import com.unionpay.tsm.data.param.UPAddonCheckBinCodeParam;
import com.unionpay.tsm.data.param.UPAddonExecuteCmdParam;
import com.unionpay.tsm.data.param.UPAddonGetAccountInfoParam;
import com.unionpay.tsm.data.param.UPAddonGetActiveCodeParam;
import com.unionpay.tsm.data.param.UPAddonGetAppDetailParam;
import com.unionpay.tsm.data.param.UPAddonGetAppListParam;
import com.unionpay.tsm.data.param.UPAddonGetApplyListParam;
import com.unionpay.tsm.data.param.UPAddonGetAssociatedAppParam;
import com.unionpay.tsm.data.param.UPAddonGetBankAgreementParam;
import com.unionpay.tsm.data.param.UPAddonGetSeAppListParam;
import com.unionpay.tsm.data.param.UPAddonGetSupportedCardTypeListParam;
import com.unionpay.tsm.data.param.UPAddonGetTransElementsParam;
import com.unionpay.tsm.data.param.UPAddonHideApplyParam;
import com.unionpay.tsm.data.param.UPAddonInfoCompareParam;
import com.unionpay.tsm.data.param.UPAddonInitParam;
import com.unionpay.tsm.data.param.UPAddonPhoneAuthCodeParam;
import com.unionpay.tsm.data.param.UPAddonUniteAppApplyParam;
import com.unionpay.tsm.data.param.UPAddonUniteAppDeleteParam;
import com.unionpay.tsm.data.param.UPAddonUniteAppDownloadParam;
import com.unionpay.tsm.data.param.UPAddonUniteCardActiveParam;
import com.unionpay.tsm.data.param.UPApduTaskParam;
import com.unionpay.tsm.data.param.UPAppApplyParam;
import com.unionpay.tsm.data.param.UPAppDataUpdateParam;
import com.unionpay.tsm.data.param.UPAppDeleteParam;
import com.unionpay.tsm.data.param.UPAppDownloadParam;
import com.unionpay.tsm.data.param.UPAppSearchParam;
import com.unionpay.tsm.data.param.UPBleKeyExchangeParam;
import com.unionpay.tsm.data.param.UPGetAppInfoParam;
import com.unionpay.tsm.data.param.UPGetAppListParam;
import com.unionpay.tsm.data.param.UPGetApplyListParam;
import com.unionpay.tsm.data.param.UPGetSeAppInfoParam;
import com.unionpay.tsm.data.param.UPGetSeAppListParam;
import com.unionpay.tsm.data.param.UPGetTransElementsParam;
import com.unionpay.tsm.data.param.UPHideApplyParam;
import com.unionpay.tsm.data.param.UPInfoCompareParam;
import com.unionpay.tsm.data.param.UPMetorStationDataSyncParam;
import com.unionpay.tsm.data.param.UPPhoneAuthCodeParam;
import com.unionpay.tsm.data.param.UPRemoteCallbackParam;
import com.unionpay.tsm.io.AuthException;
import com.unionpay.tsm.io.HttpRequestSender;
import com.unionpay.tsm.io.MockResponseFactory;
import com.unionpay.tsm.se.ByteCodec;
import com.unionpay.tsm.se.SecureElement;
import com.unionpay.tsm.utils.Logger;
import com.unionpay.tsm.utils.ServerConfig;
import com.unionpay.tsm.utils.UPTsmMessageFactory;
import com.unionpay.tsm.utils.UPTsmUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

/**
 * 实现TSM处理逻辑的基类
 */
public abstract class BaseTsmService {
	/**
	 * Starting APDU list for every task run by runApduTasks. Its single empty entry is skipped on
	 * the SE and posted back as an empty response, so the server's reply to that first round
	 * supplies the task's real APDUs.
	 */
	protected static final String[] EMPTY_STRINGS = {""};
	/**
	 * Request codes in this list are answered in sendEncrypted by MockResponseFactory, with no
	 * network call and no session key. It is static, so the same list applies to every instance.
	 */
	private static ArrayList<Integer> localOnlyCodes = new ArrayList<Integer>();

	/**
	 * One Gson instance shared by fromJson for every response type parsed in this class.
	 */
	protected static Gson gson = new Gson();

	/**
	 * Non-null from the start of a tracked operation (downloads, deletes, add-on data update,
	 * command execution) until just before its final event; isTaskRunning reads it. runApduTasks
	 * neither sets nor clears it.
	 */
	protected TaskState currentTask;
	/**
	 * Monitor held by runApduTasks for the whole task list, so two APDU task lists never
	 * interleave on this instance's seChannel.
	 */
	protected Object lock = new Object();
	/**
	 * Progress listeners that receive every event sent through the handler. They are called in the
	 * order they were added, and a listener added twice is called twice.
	 */
	protected ArrayList<ProgressListener> listeners = new ArrayList<ProgressListener>();
	/**
	 * This Handler constructor binds to the Looper of the constructing thread, so the service must
	 * be built on a thread with a Looper, and listener callbacks run on that thread rather than on
	 * the thread doing network or SE work.
	 */
	protected Handler handler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// 通过handler将进度通知传回调用者
			int whichApi = msg.arg1;
			// Only meaningful for progress events (what == 2); start, error and finish events
			// carry 0 or 100 here and do not pass it to the listener.
			int progress = msg.arg2;
			// Bundle filled by sendProgress; appAid and appName come through as null when an
			// operation such as compareInfo runs tasks with null AID and name.
			Bundle bundle = msg.getData();
			ArrayList<ProgressListener> listenersCopy;
			// Copied under the list's own lock, which runApduTasks does not hold, so progress posted
			// during a task arrives while the task runs.
			synchronized (listeners) {
				// 取出listener的一份拷贝，避免回调过程中的并发修改异常
				listenersCopy = (ArrayList<ProgressListener>) listeners.clone();
			}
			for (ProgressListener listener : listenersCopy) {
				// msg.what is the type argument of sendProgress: 1 start, 2 progress, 3 error with
				// resp and msg, 4 finish. Unknown values are ignored for every listener.
				switch (msg.what) {
				case 1:
					listener.onStart(whichApi, bundle.getString("appAid"),
							bundle.getString("appName"));
					break;
				case 2:
					listener.onProgress(whichApi, progress);
					break;
				case 3:
					listener.onError(whichApi, bundle.getString("appAid"),
							bundle.getString("appName"),
							bundle.getString("resp"), bundle.getString("msg"));
					break;
				case 4:
					listener.onFinish(whichApi, bundle.getString("appAid"),
							bundle.getString("appName"));
					break;
				default:
					break;
				}
			}
			// Returning true marks the message handled, so the Handler's own handleMessage is not
			// called afterwards.
			return true;
		}
	});
	protected Context context;
	/**
	 * Channel used for all APDU traffic. Most operations that run APDU tasks close it when they
	 * finish, whatever the outcome.
	 */
	protected SecureElement seChannel;

	/**
	 * Only stores the two references; no server or SE contact happens until an operation is
	 * called.
	 */
	public BaseTsmService(Context context, SecureElement seChannel) {
		this.context = context;
		this.seChannel = seChannel;
	}

	/**
	 * Sends one business request and returns a Bundle with "resp" and, on success, the decrypted
	 * reply text in "msg". Being static synchronized, all requests from every instance, key
	 * renegotiation included, are serialized on the class lock. An authentication failure, either
	 * an IOException whose message contains "authentication" or an AuthException, triggers one
	 * renegotiation plus resend through exchangeSessionKeyAndSend; any other failure leaves resp
	 * 10001.
	 */
	protected synchronized static Bundle sendEncrypted(int requestCode,
			String method, String msg) {
		String checkMsg;

		// Starts as resp "0000" with an empty bleSessionKey; failure paths overwrite resp and
		// success paths add msg, so callers test resp before reading msg.
		Bundle bundle = newResponseBundle();
		String decryptedResponse;
		// 本地包含业务时不发送到服务器
		if (localOnlyCodes.contains(requestCode)) {
			checkMsg = MockResponseFactory.buildMockResponse(requestCode);
			bundle.putString("msg", checkMsg);
		} else {
			// An unknown request code gives a null URL from getApiUrl; buildRequest likewise gives
			// an empty body for such codes.
			String URL = getApiUrl(requestCode);
			HashMap<String, String> headers = new HashMap<String, String>();

			// With no session key yet, exchangeSessionKeyAndSend negotiates one and then encrypts
			// and sends this request itself, so nothing is encrypted on this branch.
			if (!UPTsmMessageFactory.isSessionKeyInit()) {
				// sessionKey未初始化
				bundle = exchangeSessionKeyAndSend(URL, method, msg, headers);
			} else {
				// 加密业务请求
				checkMsg = UPTsmMessageFactory.encryptRequest(msg, false);
				try {
					decryptedResponse = (String) HttpRequestSender
							.sendMessage(URL, checkMsg, method, headers, true);
					// An empty or null reply is failure 10001, and so is a reply that decrypts to
					// empty text; only a non-empty decryption reaches msg.
					if (!TextUtils.isEmpty(decryptedResponse)) {
						// 有响应时解密
						decryptedResponse = UPTsmMessageFactory
								.decryptResponse(decryptedResponse, false);
						if (TextUtils.isEmpty(decryptedResponse)) {
							bundle.putString("resp", "10001");
						} else {
							bundle.putString("msg", decryptedResponse);
						}
					} else {
						bundle.putString("resp", "10001");
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (e.getMessage() != null) {
						// Locale.ROOT keeps the lowercase conversion independent of the device
						// language, so the "authentication" test behaves the same on every device.
						String lowerCase = e.getMessage().toLowerCase(
								Locale.ROOT);
						if (!TextUtils.isEmpty(lowerCase)
								&& lowerCase.contains("authentication")) {
							// 平台SessionKey超时，重新进行秘钥交换
							Logger.logDebugWithTag("BLETEST",
									"平台SessionKey超时过期，需重新进行秘钥交换");
							// The renegotiated attempt replaces the whole bundle, so resp and msg
							// become whatever that second attempt produced, including its own
							// error codes.
							bundle = exchangeSessionKeyAndSend(URL, method,
									msg, headers);
						} else {
							bundle.putString("resp", "10001");
						}
					} else {
						bundle.putString("resp", "10001");
					}
				} catch (AuthException e) {
					e.printStackTrace();
					// 平台SessionKey超时，重新进行秘钥交换
					Logger.logDebugWithTag("BLETEST", "http返回401，需重新进行秘钥交换");
					// Handled like the authentication IOException. exchangeSessionKeyAndSend maps
					// a further AuthException to 10004 instead of retrying, so a request is sent
					// at most twice.
					bundle = exchangeSessionKeyAndSend(URL, method, msg, headers);
				}
			}

		}
		return bundle;
	}

	/**
	 * Runs one APDU task in rounds: each APDU of the round goes to the SE, the hex responses are
	 * collected and posted to the server as request 13, and the loop repeats with the APDUs the
	 * server returns while it says to continue. Returns resp 10020 if any SE exchange yields no
	 * response, otherwise the server's outcome; for msgType 39 a successful run also carries
	 * bleSessionKey. currentPercentage and taskItemProgress are the round's start and end
	 * percentages, used for per-APDU progress only when taskProgress is non-zero.
	 */
	private Bundle executeApdus(int msgType, String aid, String appName,
			int currentPercentage, int taskProgress,
			int taskItemProgress, String taskID, String[] apdus,
			UPExpectResultListItem[] expectResultList, String transNoSrc,
			String transNoDest, String transTimeSrc, String transTimeDest) {
		// 服务器要求继续时，用新下发的apdu再执行一轮
		while (true) {
			// A fresh bundle each round keeps values from an earlier round out of the result.
			Bundle bundle = newResponseBundle();
			// One slot per APDU of this round; if an unexpected response ends the round early, the
			// later slots stay null and are posted as they are.
			String[] responses = new String[apdus.length];
			Logger.logInfo("PERCENT", "currentPercent=" + currentPercentage);
			Logger.logInfo("PERCENT", "taskProgress=" + taskProgress);
			Logger.logInfo("PERCENT", "taskItemProgress=" + taskItemProgress);
			// Highest percentage already sent this round, so per-APDU reports only ever go up.
			int reportedPercentage = currentPercentage;
			for (int i = 0; i < apdus.length; i++) {
				String apdu = apdus[i];
				// Empty entries, such as the one in EMPTY_STRINGS, are echoed back without any SE
				// exchange and without the expectation check.
				if (TextUtils.isEmpty(apdu)) {
					responses[i] = apdu;
					continue;
				}
				String resp = null;
				try {

					// For APDUs with this prefix, the 16 hex characters ending two characters
					// before the end, 8 bytes that exclude the final byte, are stored as the
					// triple-DES vector before the APDU is sent. For a 42-character APDU that is
					// substring(24, 40).
					if (apdu.startsWith("8482000010")) {
						String tmpTriDesVector = apdu.substring(
								apdu.length() - 18, apdu.length() - 2);
						Logger.logInfo("BLETEST", "本次建立安全通道获取到的加密矢量为"
								+ tmpTriDesVector);
						UPTsmMessageFactory.setTriDESVector(tmpTriDesVector);
					}
					// 将apdu发送给SE
					Logger.logInfo("BLETEST", "BLEApdu的apdu" + apdu);
					// transmitHex returns the response as hex, which is decoded to bytes so the
					// two status bytes at the end can be examined.
					resp = seChannel.transmitHex(apdu);
					byte[] respBytes = ByteCodec.hexToBytes(resp);
					int respLength = respBytes.length;
					// 状态字为61xx时，用GET RESPONSE取回剩余数据
					if (respLength >= 2 && respBytes[respLength - 2] == 97) {
						Logger.logErrorWithTag("BLETEST", "BLEApdu的more传入的参数"
								+ respBytes[respLength - 1]);
						// Status byte 97 is 0x61: the last byte gives how many bytes remain, and
						// it becomes the length byte of a GET RESPONSE command 00C00000 followed
						// by that byte in hex. Only one GET RESPONSE is issued, and its reply
						// replaces the first response entirely.
						String getResponseApdu = "00C00000"
								+ ByteCodec.byteToHex(respBytes[respLength - 1]);
						byte[] getResponseApduBytes = ByteCodec.hexToBytes(getResponseApdu);
						Logger.logErrorWithTag("BLETEST", "BLEApdu的moredata中执行的指令："
								+ ByteCodec.bytesToHex(getResponseApduBytes));
						respBytes = seChannel.transmit(getResponseApduBytes);
						respLength = respBytes.length;
					}
					// 108 is 0x6C. This check runs after the 61xx handling, so if the GET RESPONSE
					// is answered with 6Cxx it is the original APDU, not the GET RESPONSE, that is
					// resent with the corrected last byte.
					if (respLength >= 2 && respBytes[respLength - 2] == 108) {
						byte[] currentApduBytes = ByteCodec.hexToBytes(apdu);
						// 卡片返回的le值为卡片内数据长度，因此应该把‘le’改为‘Ln’后重发
						currentApduBytes[currentApduBytes.length - 1] = respBytes[respLength - 1];
						respBytes = seChannel.transmit(currentApduBytes);
						respLength = respBytes.length;
					}
					// Converts the final response, all respLength bytes, back to hex; this string
					// is what the server receives and what the expectation check compares.
					resp = ByteCodec.leadingBytesToHex(respBytes, respLength);
					Logger.logErrorWithTag("BLETEST", "TSMProvider Apdu的resp"
							+ resp);
				} catch (Exception e) {
					e.printStackTrace();
					resp = null;
				}
				// A missing response ends the whole task immediately: this round's results are
				// never posted and the server is not told.
				if (TextUtils.isEmpty(resp)) {
					bundle.putString("resp", "10020");
					return bundle;
				}

				// Expectations are matched by index; with no list, or fewer entries than APDUs,
				// the response is accepted. Every entry that is neither empty nor "0000" must be a
				// case-sensitive suffix of the response: expectations {"9000"} accept "6F109000"
				// and reject "6A82".
				boolean isResponseExpected = true;
				if (expectResultList != null && i < expectResultList.length) {
					// 检查响应中的状态字是否符合期望结果
					String[] expectResultArray = expectResultList[i]
							.getExpectResult();
					for (String expectResult : expectResultArray) {
						if ((!TextUtils.isEmpty(expectResult))
								&& (!"0000"
										.equalsIgnoreCase(expectResult))
								&& (!resp.endsWith(expectResult))) {
							isResponseExpected = false;
							break;
						}

					}
				}
				// The mismatching response is still stored before the break, so the server
				// receives it along with the responses before it.
				responses[i] = resp;
				if (!isResponseExpected) {
					break;
				}

				// Example: with currentPercentage 20, taskItemProgress 60 and 4 APDUs, index 2
				// gives (60-20)*2/4+20 = 40, sent only if above the last report. Index 0 always
				// yields the start value, which is never sent, and when taskItemProgress is below
				// currentPercentage the values fall, so nothing is sent.
				if (taskProgress != 0) {
					// 进度信息为非0时才需连续向调用者回调响应百分比进度
					int currentApduProgress = (taskItemProgress - currentPercentage) * i
							/ apdus.length + currentPercentage;
					if (reportedPercentage < currentApduProgress
							&& reportedPercentage <= taskItemProgress) {
						sendProgress(2, msgType,
								currentApduProgress, aid, appName, "", "");
						Logger.logInfo("PERCENT", "优化过的current percentage="
								+ currentApduProgress);
						reportedPercentage = currentApduProgress;
					}
				}
			}
			// Reports the round's end percentage. The first round started by runApduTasks has
			// taskItemProgress 0, so it reports nothing here.
			if (taskProgress != 0 && taskItemProgress != 0) {
				// 向调用者发送本轮结束时的进度
				Logger.logInfo("PERCENT", "current percentage="
						+ taskItemProgress);
				sendProgress(2, msgType,
						taskItemProgress, aid, appName, "", "");
			}
			// 将本轮apdu的执行结果提交给服务器
			UPApduTaskParam msg = new UPApduTaskParam();
			// Every round posts the same task ID and the four transaction fields passed into this
			// method; only the responses change.
			msg.setApdu(responses);
			msg.setTaskId(taskID);
			msg.setTransNoDest(transNoDest);
			msg.setTransNoSrc(transNoSrc);
			msg.setTransTimeDest(transTimeDest);
			msg.setTransTimeSrc(transTimeSrc);
			bundle = BaseTsmService.sendEncrypted(13, "POST",
					BaseTsmService.buildRequest(13, msg));
			// Only a transport result of "0000" is parsed; any other resp from sendEncrypted is
			// returned unchanged, ending the task.
			if ("0000".equals(bundle.getString("resp"))) {
				String response = bundle.getString("msg");
				UPResponse<UPApduTaskResult> apduTaskResp = BaseTsmService
						.fromJson(
								response,
								new TypeToken<UPResponse<UPApduTaskResult>>() {
								}.getType());
				if (apduTaskResp != null) {
					// Continue with a new APDU list starts another round: the old end percentage
					// becomes the new start and the server's progress the new end, and the new
					// expectations replace the old ones. Continue without APDUs is treated as a
					// malformed reply, 10016 with empty msg.
					if (apduTaskResp.isContinue()) {
						UPApduTaskResult apduTaskResult = apduTaskResp.getBody();
						apdus = apduTaskResult.getApdu();
						expectResultList = apduTaskResult.getExpectResultList();
						if (apdus != null) {
							currentPercentage = taskItemProgress;
							taskItemProgress = apduTaskResult.getProgress();
							continue;
						}
						bundle.putString("resp", "10016");
						bundle.putString("msg", "");
					} else if (!apduTaskResp.isTaskSuccess()) {
						// 失败时，设置错误码和描述到bundle的值当中
						bundle.putString("resp", apduTaskResp.getBody().getStatus().getStatusCode());
						bundle.putString("msg", apduTaskResp.getBody().getStatus().getStatusDescription());
					} else {
						// 全部apdu任务顺利执行完毕
						sendProgress(2, msgType, currentPercentage, aid, appName, "", "");

						// Progress for a successful task is reported at currentPercentage, the
						// start of the last round, and the finishing 100 is left to the caller.
						// Only code 39 returns a BLE session key, which runApduTasks copies into
						// its result.
						if (msgType == 39) {
							UPApduTaskResult apduTaskResult = apduTaskResp.getBody();
							String sessionKey = apduTaskResult.getBleSessionKey();
							bundle.putString("bleSessionKey", sessionKey);
						}

					}
				} else {
					// json信息格式错误
					bundle.putString("resp", "10016");
					bundle.putString("msg", "");
				}
			}
			// Every path except a continue with APDUs returns after one pass, so the while loop
			// repeats only for rounds the server requests.
			return bundle;
		}
	}

	/*
	 * 初始化插件，向服务器提交调用方的包名和hash值
	 */
	public static Bundle initAddon(UPAddonInitParam addonInitParam) {
		// Building request 23 also records the host package name through UPTsmUtils.setCallerCnn,
		// as a side effect of buildRequest even before anything is sent. The reply body is read as
		// a plain string.
		String msg = BaseTsmService.buildRequest(23, addonInitParam);
		return postAndParse(msg, 23,
				new TypeToken<UPResponse<String>>() {
				}.getType());
	}

	/**
	 * Sends a request and, when both transport and server succeed, replaces the "msg" string with
	 * the parsed body as a Serializable. A server-level failure sets resp and msg to the server's
	 * status code and description, and unparseable JSON gives 10016 with empty msg. Callers
	 * therefore read msg as a Serializable only when resp is "0000"; T is not checked against
	 * type, so a mismatch shows only at the caller's cast.
	 */
	private static <T extends Serializable> Bundle postAndParse(String msg, int code, Type type) {
		Bundle bundle = sendEncrypted(code, "POST", msg);
		String resp = bundle.getString("resp");

		// A transport failure already carries its own resp and msg from sendEncrypted and is
		// returned untouched.
		if ("0000".equals(resp)) {
			UPResponse<T> response = BaseTsmService.fromJson(
					bundle.getString("msg"), type);
			// Gson returns null for null or empty input as well as fromJson returning null for
			// malformed JSON, so all three end as 10016.
			if (response != null) {
				if (response.isSuccess()) {
					T body = response.getBody();
					bundle.putSerializable("msg", body);
				} else {
					bundle.putString("resp", response.getStatus().getStatusCode());
					bundle.putString("msg", response.getStatus().getStatusDescription());
				}
			} else {
				// 解析出错
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		} else {
			// 请求失败，直接返回bundle即可
			return bundle;
		}
		return bundle;
	}

	/**
	 * Negotiates a fresh session key, then sends the original request with it. The chain is: make
	 * the key, post the key-exchange request (code 48) to its own URL, parse the reply, decrypt
	 * the session key it carries, then encrypt msg, post it to URL and decrypt the reply. Each
	 * step stops the chain on failure: 10001 for empty replies or I/O errors, 10004 for an auth
	 * error, 10005 when the key does not decrypt, 10006 when it is absent, 10010 for an SSL
	 * handshake failure, 10016 for unparseable JSON, or the server's status.
	 */
	private static Bundle exchangeSessionKeyAndSend(String URL, String method,
			String msg, HashMap<String, String> headers) {
		Bundle bundle = newResponseBundle();
		// 需要和服务器进行秘钥协商
		UPTsmMessageFactory.makeSessionKey();
		// makeSessionKey runs just before this line, so the exchange message is built only after
		// the new client key exists; the msg argument is ignored for code 48.
		String requestMessage = buildRequest(48, null);
		try {
			String keyExchangeResult = (String) HttpRequestSender
					.sendMessage(getApiUrl(48),
							requestMessage, method, headers, false);
			if (!TextUtils.isEmpty(keyExchangeResult)) {
				UPResponse<UPAddonExchangeSessionKeyResult> result = BaseTsmService
						.fromJson(
								keyExchangeResult,
								new TypeToken<UPResponse<UPAddonExchangeSessionKeyResult>>() {
								}.getType());
				if (result != null) {
					if (result.isSuccess()) {
						String sessionKey = result.getBody().getSessionKey();
						if (!TextUtils.isEmpty(sessionKey)) {
							// Only a key that decryptSessionKey accepts is used; on this path the
							// business request is encrypted only after that succeeds.
							if (UPTsmMessageFactory
									.decryptSessionKey(sessionKey)) {
								// sessionKey设置成功后发送业务请求
								String encryptedRequest = UPTsmMessageFactory
										.encryptRequest(msg, false);
								String encryptedResponse = (String) HttpRequestSender
										.sendMessage(URL, encryptedRequest,
												method, headers, true);
								if (!TextUtils.isEmpty(encryptedResponse)) {
									String decryptedResponse = UPTsmMessageFactory
											.decryptResponse(
													encryptedResponse, false);
									// Unlike the empty-reply branch below, a reply that decrypts
									// to nothing leaves msg unset, so callers see resp 10001 with
									// no message.
									if (TextUtils.isEmpty(decryptedResponse)) {
										bundle.putString("resp",
												"10001");
									} else {
										bundle.putString("msg",
												decryptedResponse);
									}
								} else {
									bundle.putString("resp",
											"10001");
									bundle.putString("msg", "network error");
								}

							} else {
								// 解密SessionKey失败
								bundle.putString("resp",
										"10005");
								bundle.putString("msg",
										"decrypt session key fail");
							}
						} else {
							bundle.putString("resp",
									"10006");
							bundle.putString("msg",
									"sessionkey area is missing");
						}
					} else {
						bundle.putString("resp", result.getStatus().getStatusCode());
						bundle.putString("msg", result.getStatus().getStatusDescription());
					}
				} else {
					bundle.putString("resp", "10016");
				}
			} else {
				bundle.putString("resp", "10001");
			}
		} catch (SSLHandshakeException e) {
			// SSLHandshakeException is a subclass of IOException, so this catch has to come first
			// to keep its own code 10010.
			e.printStackTrace();
			bundle.putString("resp", "10010");// SSL握手失败
		} catch (IOException e) {
			bundle.putString("resp", "10001");
		} catch (AuthException e) {
			bundle.putString("resp", "10004");
		}
		return bundle;
	}

	/**
	 * Returns null instead of throwing when Gson rejects the JSON, and callers treat null as
	 * 10016. Exceptions other than JsonParseException and its subclasses are not caught here.
	 */
	protected static <T> T fromJson(String json, Type type) {
		T object = null;
		try {
			object = gson.fromJson(json, type);
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Maps a request code to its URL by appending a path to ServerConfig.serverUrl as read at call
	 * time, so a changed server address takes effect on the next request. Unknown codes give null.
	 * Several codes share a path: 3 and 36, 9 and 35, 12 and 31, 25 and 32.
	 */
	private static String getApiUrl(int msgType) {
		String api = null;
		switch (msgType) {
		case 1:
			api = ServerConfig.serverUrl + "applistinquiry";
			break;
		case 2:
			api = ServerConfig.serverUrl + "appinfoinquiry";
			break;
		case 3:
			api = ServerConfig.serverUrl + "seappapplylistinquiry";
			break;
		case 4:
			api = ServerConfig.serverUrl + "seapplistinquiry";
			break;
		case 5:
			api = ServerConfig.serverUrl + "seappinfoinquiry";
			break;
		case 6:
			api = ServerConfig.serverUrl + "ese/appdelete";
			break;
		case 7:
			api = ServerConfig.serverUrl + "ese/appapply";
			break;
		case 8:
			api = ServerConfig.serverUrl + "keyexchange";
			break;
		case 9:
			api = ServerConfig.serverUrl + "hideappapply";
			break;
		case 10:
			api = ServerConfig.serverUrl + "appsearch";
			break;
		case 11:
			api = ServerConfig.serverUrl + "ese/appdownload";
			break;
		case 12:
			api = ServerConfig.serverUrl + "ese/appdataupdate";
			break;
		case 13:
			api = ServerConfig.serverUrl + "ese/widget/apdutaskexecute";
			break;
		case 14:
			api = ServerConfig.serverUrl + "menuconfiginquiry";
			break;
		case 15:
			api = ServerConfig.serverUrl + "seinfocompare";
			break;
		case 16:
			api = ServerConfig.serverUrl + "authcodeacquire";
			break;
		case 17:
			api = ServerConfig.serverUrl + "checkdevicemodel";
			break;
		case 18:
			api = ServerConfig.serverUrl + "supporteddevice";
			break;
		case 19:
			api = ServerConfig.serverUrl + "transeleinquiry";
			break;
		case 20:
			api = ServerConfig.serverUrl + "accountinfoinquiry";
			break;
		case 21:
			api = ServerConfig.serverUrl + "remoteapdutaskcallback";
			break;
		case 22:
			api = ServerConfig.serverUrl + "metrostationdatasync";
			break;
		// --------------------add-on-----------------------------------------
		case 23:
			// Code 23 is the add-on initialization posted by initAddon; its request body also
			// records the caller package.
			api = ServerConfig.serverUrl + "ese/widget/init";
			break;
		case 24:
			api = ServerConfig.serverUrl + "ese/widget/scancard";
			break;
		case 25:
			api = ServerConfig.serverUrl + "ese/widget/seapplist";
			break;
		case 26:
			api = ServerConfig.serverUrl + "ese/widget/seappdetail";
			break;
		case 27:
			api = ServerConfig.serverUrl + "ese/widget/seappstatus";
			break;
		case 28:
			api = ServerConfig.serverUrl + "ese/widget/appapply";
			break;
		case 29:
			api = ServerConfig.serverUrl + "ese/widget/appdownload";
			break;
		case 30:
			api = ServerConfig.serverUrl + "ese/widget/appdelete";
			break;
		case 31:
			api = ServerConfig.serverUrl + "ese/appdataupdate";
			break;
		case 32:
			api = ServerConfig.serverUrl + "ese/widget/seapplist";
			break;
		case 33:
			api = ServerConfig.serverUrl + "ese/widget/authcodeacquire";
			break;
		case 34:
			api = ServerConfig.serverUrl + "ese/widget/accountinfoinquiry";
			break;
		case 35:
			api = ServerConfig.serverUrl + "hideappapply";
			break;
		case 36:
			api = ServerConfig.serverUrl + "seappapplylistinquiry";
			break;
		case 37:
			api = ServerConfig.serverUrl + "ese/widget/seinfocompare";
			break;
		case 38:
			api = ServerConfig.serverUrl + "ese/widget/transeleinquiry";
			break;
		case 39:
			api = ServerConfig.serverUrl + "widget/ble/secchannel";
			break;

		// --- 联名卡业务
		case 40:
			api = ServerConfig.serverUrl + "unite/widget/checkcard";
			break;
		case 41:
			api = ServerConfig.serverUrl + "unite/widget/otpchallenge";
			break;
		case 42:
			api = ServerConfig.serverUrl + "unite/widget/otpverify";
			break;
		case 43:
			api = ServerConfig.serverUrl + "unite/widget/querympanlist";
			break;
		case 44:
			api = ServerConfig.serverUrl + "unite/widget/querybankagreement";
			break;
		case 45:
			api = ServerConfig.serverUrl + "unite/widget/download";
			break;
		case 46:
			api = ServerConfig.serverUrl + "unite/widget/delete";
			break;
		case 47:
			api = ServerConfig.serverUrl + "unite/widget/cardenroll";
			break;
		// Used by exchangeSessionKeyAndSend. buildRequest builds the same message for codes 8 and
		// 48, but code 8 goes to a different path.
		case 48:
			api = ServerConfig.serverUrl + "fullkeyexchange";
			break;
		case 49:
			api = ServerConfig.serverUrl + "unite/widget/supportbanks";
			break;
		case 50:
			api = ServerConfig.serverUrl + "ese/widget/tsmlibexcecute";
			break;
		// Unknown codes fall through with api still null.
		default:
			break;
		}
		return api;
	}

	/**
	 * Turns a request code and its parameter object into request text through the matching
	 * UPTsmMessageFactory builder. msg must be the class its case casts to, otherwise a
	 * ClassCastException follows; codes 8, 14, 17, 18 and 48 ignore msg and accept null. Unknown
	 * codes give an empty string.
	 */
	protected static String buildRequest(int msgType, Object msg) {
		String buildMsg;
		switch (msgType) {
		case 1:
			// 获取联合应用列表
			buildMsg = UPTsmMessageFactory.buildAppListByCategory(((UPGetAppListParam) msg)
					.getSeID());
			break;
		case 25:
			// 获取卡内所有应用信息
			UPAddonGetAppListParam hostAppListParam = (UPAddonGetAppListParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonGetAppList(hostAppListParam.getSeId(),
					hostAppListParam.getHostPackageName());
			break;
		case 24:
			// 获取指定的一个关联SE模块的应用信息
			UPAddonGetAssociatedAppParam associatedAppParam = (UPAddonGetAssociatedAppParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonGetAssociatedApp(associatedAppParam.getSeId(),
					associatedAppParam.getHostPackageName(), associatedAppParam.getPan());
			break;
		case 26:
			// 获取指定应用的详细信息
			UPAddonGetAppDetailParam appDetailParam = (UPAddonGetAppDetailParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonGetAppDetail(appDetailParam.getAppAid(),
					appDetailParam.getAppVersion(), appDetailParam.getSeId(),
					appDetailParam.getHostPackageName());
			break;
		case 2:
			// 获取应用的详细信息
			UPGetAppInfoParam appInfoParam = (UPGetAppInfoParam) msg;
			buildMsg = UPTsmMessageFactory.buildInfoInquiry(appInfoParam.getSeId(),
					appInfoParam.getAppId(), appInfoParam.getAppVersion());
			break;
		case 3:
			// 获取当前SE的申请列表
			buildMsg = UPTsmMessageFactory.buildApplyList(((UPGetApplyListParam) msg)
					.getSeId());
			break;
		case 4:
			// 获取所有当前SE的应用信息
			buildMsg = UPTsmMessageFactory.buildSeAppList(((UPGetSeAppListParam) msg)
					.getSeId());
			break;
		case 5:
			// 获取应用的详细信息
			UPGetSeAppInfoParam seAppInfoParam = (UPGetSeAppInfoParam) msg;
			buildMsg = UPTsmMessageFactory.buildSeAppInfo(seAppInfoParam.getSeId(),
					seAppInfoParam.getAppAid(), seAppInfoParam.getAppVersion());
			break;
		case 6: {
			// 删除卡应用
			UPAppDeleteParam deleteParam = (UPAppDeleteParam) msg;
			final UPCardHolderInfo holderInfo = deleteParam.getCardHolderInfo();
			UPCreditAccountInfo creditAccount = deleteParam.getCreditAccountInfo();
			UPDebitAccountInfo debitAccount = deleteParam.getDebitAccountInfo();
			int cardType = deleteParam.getCardType();
			// Which account object is set decides the fields sent: debit sends PAN and PIN, credit
			// sends PAN, CVN2 and expiry, and neither sends nulls. Debit wins if both are set.
			// holderInfo is read in every branch, so it must be non-null.
			if (debitAccount != null) {
				String debitAccountPan = debitAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildDeleteFirst(deleteParam.getSeId(),
						deleteParam.getAppAid(), deleteParam.getAppVersion(),
						deleteParam.getBalance(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						debitAccountPan, debitAccount.getPin(), null, null,
						cardType);
			} else if (creditAccount != null) {
				String creditAccountPan = creditAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildDeleteFirst(deleteParam.getSeId(),
						deleteParam.getAppAid(), deleteParam.getAppVersion(),
						deleteParam.getBalance(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						creditAccountPan, null, creditAccount.getCvn2(),
						creditAccount.getExpiryDate(), cardType);
			} else {
				buildMsg = UPTsmMessageFactory.buildDeleteFirst(deleteParam.getSeId(),
						deleteParam.getAppAid(), deleteParam.getAppVersion(),
						deleteParam.getBalance(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						null, null, null, null, cardType);
			}
		}
			break;
		case 7: {
			// 申请一个已有应用
			UPAppApplyParam applyParam = (UPAppApplyParam) msg;
			UPAccountInfo accountInfo = applyParam.getAccountInfo();
			UPCardHolderInfo holderInfo = applyParam.getCardHolderInfo();
			UPCreditAccountInfo creditAccount = applyParam.getCreditAccountInfo();
			UPDebitAccountInfo debitAccount = applyParam.getDebitAccountInfo();
			int cardType = applyParam.getCardType();
			// Unlike case 28, accountInfo must be non-null here because its limit is read
			// directly; a null or empty limit is sent as an empty string.
			String accountLimit = accountInfo.getAccountLimit();
			if (TextUtils.isEmpty(accountLimit)) {
				accountLimit = "";
			}
			if (debitAccount != null) {
				String debitAccountPan = debitAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildDownloadApply(applyParam.getSeId(),
						applyParam.getSeIdAliasTpye(), applyParam.getAppAid(),
						applyParam.getAppVersion(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						debitAccountPan, debitAccount.getPin(), null, null,
						accountInfo.getAccountType(), accountLimit, cardType);
			} else if (creditAccount != null) {
				String creditAccountPan = creditAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildDownloadApply(applyParam.getSeId(),
						applyParam.getSeIdAliasTpye(), applyParam.getAppAid(),
						applyParam.getAppVersion(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						creditAccountPan, null, creditAccount.getCvn2(),
						creditAccount.getExpiryDate(),
						accountInfo.getAccountType(), accountLimit, cardType);
			} else {
				buildMsg = UPTsmMessageFactory.buildDownloadApply(applyParam.getSeId(),
						applyParam.getSeIdAliasTpye(), applyParam.getAppAid(),
						applyParam.getAppVersion(), holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(), holderInfo.getMsisdn(),
						null, null, null, null, accountInfo.getAccountType(),
						accountLimit, cardType);
			}
			break;
		}
		case 8:
			// 秘钥交换
			buildMsg = UPTsmMessageFactory.buildSessionKeyExchange();
			break;
		case 9:
			// 隐藏一个Apply
			buildMsg = UPTsmMessageFactory
					.buildHideAppApply(((UPHideApplyParam) msg).getApplyId());
			break;
		case 10:
			// 搜索应用
			UPAppSearchParam searchParam = (UPAppSearchParam) msg;
			buildMsg = UPTsmMessageFactory.buildSearchApplist(searchParam.getSeId(),
					searchParam.getKeyWords());
			break;
		case 11:
			UPAppDownloadParam downloadParam = (UPAppDownloadParam) msg;
			buildMsg = UPTsmMessageFactory.buildAppDownloadFirst(downloadParam.getSeId(),
					downloadParam.getAppAid(), downloadParam.getAppVersion());
			break;
		case 12:
			UPAppDataUpdateParam updateParam = (UPAppDataUpdateParam) msg;
			buildMsg = UPTsmMessageFactory.buildAppDataUpdateFirst(updateParam.getSeId(),
					updateParam.getAppAid(), updateParam.getAppVersion());
			break;
		case 13:
			UPApduTaskParam apduTaskParam = (UPApduTaskParam) msg;
			buildMsg = UPTsmMessageFactory.buildApduTask(apduTaskParam.getApdu(),
					apduTaskParam.getTaskId(), apduTaskParam.getTransNoSrc(),
					apduTaskParam.getTransNoDest(), apduTaskParam.getTransTimeSrc(),
					apduTaskParam.getTransTimeDest());
			break;
		case 14:
			buildMsg = UPTsmMessageFactory.buildMenuConfig();
			break;
		case 15: {
			// SE信息比对，终端需要发送SE模块的应用信息给服务器进行比较
			UPInfoCompareParam compareParam = (UPInfoCompareParam) msg;
			// A non-empty SE ID is sent on its own; without one, the alias and alias type are sent
			// instead with a null SE ID.
			if (TextUtils.isEmpty(compareParam.getSeID())) {
				buildMsg = UPTsmMessageFactory.buildInfoCompare(null, compareParam.getSeIDAlias(),
						compareParam.getSeIDAliasType());
			} else {
				buildMsg = UPTsmMessageFactory.buildInfoCompare(compareParam.getSeID(), null, null);
			}
			break;
		}
		case 16:
			// 请求短信验证码
			UPPhoneAuthCodeParam phoneAuthCodeParameter = (UPPhoneAuthCodeParam) msg;
			buildMsg = UPTsmMessageFactory.buildPhoneAuthCode(
					phoneAuthCodeParameter.getAppAid(),
					phoneAuthCodeParameter.getAppVersion(),
					phoneAuthCodeParameter.getPan(),
					phoneAuthCodeParameter.getMsisdn(),
					phoneAuthCodeParameter.getSeId());
			break;
		case 17:
			buildMsg = UPTsmMessageFactory.buildDeviceModelCheck();
			break;
		case 18:
			buildMsg = UPTsmMessageFactory.buildTsmDeviceList();
			break;
		case 19: {
			// 交易要素查询
			UPGetTransElementsParam transElementsParam = (UPGetTransElementsParam) msg;

			buildMsg = UPTsmMessageFactory.buildTransElements(transElementsParam.getAppAid(),
					transElementsParam.getAppVersion(), transElementsParam.getTransType(),
					transElementsParam.getSeId());
			break;
		}
		case 20: {
			// 圈提业务转入卡账户信息
			UPAccountInfoInquiryParam accountInfoParam = (UPAccountInfoInquiryParam) msg;

			buildMsg = UPTsmMessageFactory.buildAccountInfoInquiry(accountInfoParam.getAppAid(),
					accountInfoParam.getAppVersion(), accountInfoParam.getSeId(),
					accountInfoParam.getTransferInPan());
			break;
		}
		case 21:
			// 提交远程指令任务执行结果
			UPRemoteCallbackParam remoteCallbackParam = (UPRemoteCallbackParam) msg;

			buildMsg = UPTsmMessageFactory.sendRemoteCallback(remoteCallbackParam.getSeID(),
					remoteCallbackParam.getTaskID(), remoteCallbackParam.getAgentRspCode(),
					remoteCallbackParam.getAgentRspMsg(), remoteCallbackParam.getServiceID(),
					remoteCallbackParam.getFunctionCallIdentifier(),
					remoteCallbackParam.getTransNoSrc(), remoteCallbackParam.getTransNoDest(),
					remoteCallbackParam.getTransTimeSrc(), remoteCallbackParam.getTransTimeDest());
			break;
		case 22:
			// 同步轨道交通站点列表请求
			long clientSideMaxVer = ((UPMetorStationDataSyncParam) msg)
					.getClientSideMaxVer();
			// The long version is narrowed to int, so values above Integer.MAX_VALUE wrap before
			// being sent.
			buildMsg = UPTsmMessageFactory.buildMetroStationDataSync((int) clientSideMaxVer);
			break;
		// ------------------------add on------------------------------
		case 23: {
			// 初始化 - 属于派生业务，需要调用者提供额外的包名和hash值
			UPAddonInitParam initParam = (UPAddonInitParam) msg;

			// 记录调用方包名
			UPTsmUtils.setCallerCnn(initParam.getHostPacakageName());
			Logger.logErrorWithTag("BLETEST", "进入UPTSM-UPTsmProvider中，类型type="
					+ initParam.getType());
			// setCallerCnn above has already stored the host package name when this message is
			// built, so the stored value changes even if the request is never sent.
			buildMsg = UPTsmMessageFactory.buildAddonInit(initParam.getPackageName(),
					initParam.getHostPacakageName(), initParam.getHostHash());
			break;
		}
		case 36: {
			// 获取当前SE的所有处于中间状态的apply
			UPAddonGetApplyListParam applyListParam = (UPAddonGetApplyListParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonApplyList(applyListParam.getSeId(),
					applyListParam.getHostPackageName());
			break;
		}
		case 28: {
			// 根据用户选择的参数去申请一个App
			UPAddonAppDownloadApplyParam addonApplyParam = (UPAddonAppDownloadApplyParam) msg;
			UPAccountInfo accountInfo = addonApplyParam.getAccountInfo();
			UPCardHolderInfo holderInfo = addonApplyParam.getCardHolderInfo();
			UPCreditAccountInfo creditAccount = addonApplyParam.getCreditAccountInfo();
			UPDebitAccountInfo debitAccount = addonApplyParam.getDebitAccountInfo();
			int cardType = addonApplyParam.getCardType();
			String accountLimit = "";
			String accountType = null;
			// A missing accountInfo sends an empty limit and a null account type instead of
			// failing as case 7 would.
			if (accountInfo != null) {
				accountLimit = accountInfo.getAccountLimit();
				accountType = accountInfo.getAccountType();
			}
			if (TextUtils.isEmpty(accountLimit)) {
				accountLimit = "";
			}
			if (debitAccount != null) {
				String debitAccountPan = debitAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildAddonAppDownloadApply(addonApplyParam.getSeId(),
						addonApplyParam.getSeIdAliasTpye(),
						addonApplyParam.getHostPackageName(), addonApplyParam.getAppAid(),
						addonApplyParam.getAppVersion(),
						holderInfo.getCardHolderName(), holderInfo.getIdType(),
						holderInfo.getIdNo(), holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), debitAccountPan,
						debitAccount.getPin(), null, null,
						accountType, accountLimit, cardType);

			} else if (creditAccount != null) {
				String creditAccountPan = creditAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildAddonAppDownloadApply(addonApplyParam.getSeId(),
						addonApplyParam.getSeIdAliasTpye(),
						addonApplyParam.getHostPackageName(), addonApplyParam.getAppAid(),
						addonApplyParam.getAppVersion(),
						holderInfo.getCardHolderName(), holderInfo.getIdType(),
						holderInfo.getIdNo(), holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), creditAccountPan, null,
						creditAccount.getCvn2(), creditAccount.getExpiryDate(),
						accountType, accountLimit, cardType);

			} else {
				buildMsg = UPTsmMessageFactory.buildAddonAppDownloadApply(addonApplyParam.getSeId(),
						addonApplyParam.getSeIdAliasTpye(),
						addonApplyParam.getHostPackageName(), addonApplyParam.getAppAid(),
						addonApplyParam.getAppVersion(),
						holderInfo.getCardHolderName(), holderInfo.getIdType(),
						holderInfo.getIdNo(), holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), null, null, null, null,
						accountType, accountLimit, cardType);
			}

			break;
		}
		case 29:
			// 应用下载
			UPAddonAppDownloadParam addonDownloadParam = (UPAddonAppDownloadParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonAppDownloadFirst(addonDownloadParam.getHostPackageName(),
					addonDownloadParam.getSeId(), addonDownloadParam.getAppAid(),
					addonDownloadParam.getAppVersion());

			break;

		case 30: {
			// 删除一个App ------应用销毁
			UPAddonAppDeleteParam addonDeleteParam = (UPAddonAppDeleteParam) msg;
			final UPCardHolderInfo holderInfo = addonDeleteParam.getCardHolderInfo();
			UPCreditAccountInfo creditAccount = addonDeleteParam
					.getCreditAccountInfo();
			UPDebitAccountInfo debitAccount = addonDeleteParam.getDebitAccountInfo();
			int cardType = addonDeleteParam.getCardType();
			if (debitAccount != null) {
				String debitAccountPan = debitAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildAddonAppDeleteFirst(addonDeleteParam.getHostPackageName(),
						addonDeleteParam.getSeId(), addonDeleteParam.getAppAid(),
						addonDeleteParam.getAppVersion(), addonDeleteParam.getBalance(),
						holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), debitAccountPan,
						debitAccount.getPin(), null, null, cardType);

			} else if (creditAccount != null) {
				String creditAccountPan = creditAccount.getPan();
				buildMsg = UPTsmMessageFactory.buildAddonAppDeleteFirst(addonDeleteParam.getHostPackageName(),
						addonDeleteParam.getSeId(), addonDeleteParam.getAppAid(),
						addonDeleteParam.getAppVersion(), addonDeleteParam.getBalance(),
						holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), creditAccountPan, null,
						creditAccount.getCvn2(),
						creditAccount.getExpiryDate(), cardType);
			} else {
				buildMsg = UPTsmMessageFactory.buildAddonAppDeleteFirst(addonDeleteParam.getHostPackageName(),
						addonDeleteParam.getSeId(), addonDeleteParam.getAppAid(),
						addonDeleteParam.getAppVersion(), addonDeleteParam.getBalance(),
						holderInfo.getCardHolderName(),
						holderInfo.getIdType(), holderInfo.getIdNo(),
						holderInfo.getSmsAuthCode(),
						holderInfo.getMsisdn(), null, null, null, null,
						cardType);
			}

		}
			break;

		case 31:
			// 更新应用数据
			UPAddonAppDataUpdateParam addonUpdateParam = (UPAddonAppDataUpdateParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonAppDataUpdateFirst(addonUpdateParam.getHostPackageName(),
					addonUpdateParam.getSeId(), addonUpdateParam.getAppAid(),
					addonUpdateParam.getAppVersion());

			break;

		case 32:
			// 获取当前SE所有的应用，按照状态再详细区分
			UPAddonGetSeAppListParam seAppListParam = (UPAddonGetSeAppListParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonSeAppList(seAppListParam.getHostPackageName(),
					seAppListParam.getSeId(), seAppListParam.getTransStatus());

			break;
		case 33:
			// 请求短信验证码
			UPAddonPhoneAuthCodeParam addonPhoneAuthCodeParam = (UPAddonPhoneAuthCodeParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonPhoneAuthCode(addonPhoneAuthCodeParam.getAppAid(),
					addonPhoneAuthCodeParam.getAppVersion(), addonPhoneAuthCodeParam.getPan(),
					addonPhoneAuthCodeParam.getMsisdn(), addonPhoneAuthCodeParam.getSeId(),
					addonPhoneAuthCodeParam.getHostPacakageName());
			break;

		case 34:
			// 圈存业务转入卡账户信息
			UPAddonGetAccountInfoParam addonAccountInfoParam = (UPAddonGetAccountInfoParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonAccountInfoInquiry(addonAccountInfoParam.getAppAid(),
					addonAccountInfoParam.getAppVersion(), addonAccountInfoParam.getSeId(),
					addonAccountInfoParam.getTransferInPan(), addonAccountInfoParam.getHostPackageName());
			break;

		case 35:
			// 隐藏应用获取申请
			UPAddonHideApplyParam addonHideApplyParam = (UPAddonHideApplyParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonHideAppApply(addonHideApplyParam.getApplyId(),
					addonHideApplyParam.getHostPackageName());
			break;

		case 38: {
			// 交易要素查询
			UPAddonGetTransElementsParam transElementsParam = (UPAddonGetTransElementsParam) msg;

			buildMsg = UPTsmMessageFactory.buildAddonTransElements(transElementsParam.getAppAid(),
					transElementsParam.getAppVersion(), transElementsParam.getTransType(),
					transElementsParam.getSeId(), transElementsParam.getHostPackageName());
			break;
		}
		case 37: {
			// SE信息比对，终端需要发送SE模块的应用信息给服务器进行比较
			UPAddonInfoCompareParam compareParam = (UPAddonInfoCompareParam) msg;
			if (TextUtils.isEmpty(compareParam.getSeID())) {
				buildMsg = UPTsmMessageFactory.buildAddonInfoCompare(null,
						compareParam.getSeIDAlias(), compareParam.getSeIDAliasType(),
						compareParam.getHostPackageName());
			} else {
				buildMsg = UPTsmMessageFactory.buildAddonInfoCompare(compareParam.getSeID(), null,
						null, compareParam.getHostPackageName());
			}
			break;
		}
		case 39:
			// 根据apdu获取BLE sessionKey
			UPBleKeyExchangeParam bleKeyExchangeParam = (UPBleKeyExchangeParam) msg;
			buildMsg = UPTsmMessageFactory.buildBleKeyExchange(bleKeyExchangeParam.getSeId(),
					bleKeyExchangeParam.getAppAid(), bleKeyExchangeParam.getAppVersion());
			break;

		// --------------联名卡业务---------------------------
		case 40:
			// 验证是否是支持的银联卡BIN号
			UPAddonCheckBinCodeParam checkBinCodeParam = (UPAddonCheckBinCodeParam) msg;

			// The PAN's characters are hex-encoded before encryptDataForUnite, so the encrypted
			// input is the hex text of those characters; "62" becomes "3632".
			String spanString = ByteCodec.bytesToHex(checkBinCodeParam.getSPan()
					.getBytes());

			buildMsg = UPTsmMessageFactory.buildCheckBinCode(
					checkBinCodeParam.getPackageName(),
					checkBinCodeParam.getHostPacakageName(),
					checkBinCodeParam.getHostHash(),
					checkBinCodeParam.getSeId(),
					UPTsmMessageFactory.encryptDataForUnite(spanString));
			break;

		case 41:
			// 获取银联短信OTP密码
			UPAddonGetActiveCodeParam activeCodeParam = (UPAddonGetActiveCodeParam) msg;

			buildMsg = UPTsmMessageFactory.buildActiveCode(activeCodeParam.getmPacakageName(),
					activeCodeParam.getHostPacakageName(), activeCodeParam.getActiveType(),
					activeCodeParam.getMPanId(), activeCodeParam.getSeId());
			break;

		case 42:
			// 验证OTP短信密码是否正确
			UPAddonUniteCardActiveParam uniteCardActiveParam = (UPAddonUniteCardActiveParam) msg;

			buildMsg = UPTsmMessageFactory.buildUniteCardActive(uniteCardActiveParam.getmPacakageName(),
					uniteCardActiveParam.getHostPacakageName(), uniteCardActiveParam.getActiveCode(),
					uniteCardActiveParam.getMPanId(), uniteCardActiveParam.getSeId());
			break;

		case 43:
			// 获取联名卡已开通应用
			UPAddonGetAppListParam uniteAppListParam = (UPAddonGetAppListParam) msg;
			buildMsg = UPTsmMessageFactory.buildUniteApplyList(uniteAppListParam.getPackageName(),
					uniteAppListParam.getHostPackageName(), uniteAppListParam.getSeId());

			break;

		case 44:
			// 获取发卡行个人信息保护协议
			UPAddonGetBankAgreementParam bankAgreementParam = (UPAddonGetBankAgreementParam) msg;
			buildMsg = UPTsmMessageFactory.buildBankAgreement(bankAgreementParam.getSeId(),
					bankAgreementParam.getIssuerId(), bankAgreementParam.getCardType());

			break;

		case 45:
			// 联名卡应用管理-应用下载
			UPAddonUniteAppDownloadParam uniteDownloadParam = (UPAddonUniteAppDownloadParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonUnitAppDownload(uniteDownloadParam.getPackageName(),
					uniteDownloadParam.getHostPackageName(), uniteDownloadParam.getSeId(),
					uniteDownloadParam.getmPanId());

			break;
		case 46:
			// 联名卡应用管理-应用删除
			UPAddonUniteAppDeleteParam uniteDeleteParam = (UPAddonUniteAppDeleteParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonUniteAppDelete(uniteDeleteParam.getPackageName(),
					uniteDeleteParam.getHostPackageName(), uniteDeleteParam.getSeId(),
					uniteDeleteParam.getMpanId(), uniteDeleteParam.getmReason());
			break;

		case 47:
			// 联名卡应用申请
			UPAddonUniteAppApplyParam uniteApplyParam = (UPAddonUniteAppApplyParam) msg;

			UPCreditAccountInfo creditAccount = uniteApplyParam
					.getCreditAccountInfo();
			UPDebitAccountInfo debitAccount = uniteApplyParam.getDebitAccountInfo();

			String cardType = uniteApplyParam.getCardType();
			int captureMethod = uniteApplyParam.getCaptureMethod();
			String captureMethodStr = "unknow";
			// Capture methods 1, 2 and 3 send camera, manual and nfc; 4 and any other value send
			// "unknow".
			switch (captureMethod) {
			case 1:
				captureMethodStr = "camera";
				break;
			case 2:
				captureMethodStr = "manual";
				break;
			case 3:
				captureMethodStr = "nfc";
				break;
			case 4:
				captureMethodStr = "unknow";
				break;
			default:
				break;
			}

			// Card type "01" needs a debit account and "02" a credit account. The hash input joins
			// PAN, expiry for credit only, phone number and SE ID with "|", then hex-encodes and
			// encrypts it: PAN "1234", phone "555" and SE ID "S1" give "1234|555|S1" for debit.
			// Debit passes the PIN with an empty CVN2 and numeric type 1; credit passes an empty
			// PIN with the CVN2 and type 2.
			if ("01".equals(cardType) && debitAccount != null) {
				String debitAccountPan = debitAccount.getPan();
				String pin = debitAccount.getPin();
				String infoHashBase = debitAccountPan + "|"
						+ uniteApplyParam.getPhoneNo() + "|" + uniteApplyParam.getSeId();

				String infoHash = UPTsmMessageFactory
						.encryptDataForUnite(ByteCodec.bytesToHex(infoHashBase.getBytes()));

				buildMsg = UPTsmMessageFactory.buildAddonUniteAppDownloadApply(uniteApplyParam.getPackageName(),
						uniteApplyParam.getHostPackageName(), uniteApplyParam.getSeId(),
						infoHash, pin, "", uniteApplyParam.getTncStatus(),
						1,
						uniteApplyParam.getDeviceLanguage(), uniteApplyParam.getDeviceName(),
						uniteApplyParam.getExtensiveDeviceLocation(), captureMethodStr,
						uniteApplyParam.getFullDeviceNumber(),
						uniteApplyParam.getDeviceSIMNumber(),
						uniteApplyParam.getAccountIdHash(), uniteApplyParam.getImei(),
						uniteApplyParam.getMacAddr());

			} else if ("02".equals(cardType)
					&& creditAccount != null) {
				String creditAccountPan = creditAccount.getPan();
				String cvn2 = creditAccount.getCvn2();
				String infoHashBase = creditAccountPan + "|"
						+ creditAccount.getExpiryDate() + "|"
						+ uniteApplyParam.getPhoneNo() + "|" + uniteApplyParam.getSeId();

				String infoHash = UPTsmMessageFactory
						.encryptDataForUnite(ByteCodec.bytesToHex(infoHashBase.getBytes()));

				buildMsg = UPTsmMessageFactory.buildAddonUniteAppDownloadApply(uniteApplyParam.getPackageName(),
						uniteApplyParam.getHostPackageName(), uniteApplyParam.getSeId(),
						infoHash, "", cvn2, uniteApplyParam.getTncStatus(),
						2,
						uniteApplyParam.getDeviceLanguage(), uniteApplyParam.getDeviceName(),
						uniteApplyParam.getExtensiveDeviceLocation(), captureMethodStr,
						uniteApplyParam.getFullDeviceNumber(),
						uniteApplyParam.getDeviceSIMNumber(),
						uniteApplyParam.getAccountIdHash(), uniteApplyParam.getImei(),
						uniteApplyParam.getMacAddr());

			} else {
				// Any other combination of card type and account yields an empty body;
				// addonUniteApplyApp still posts it.
				buildMsg = "";
			}

			break;
		case 48:
			// 完整秘钥交换
			buildMsg = UPTsmMessageFactory.buildSessionKeyExchange();
			break;

		case 49:
			// 联名卡应用管理-可管理应用列表获取
			UPAddonGetSupportedCardTypeListParam cardTypeListParam = (UPAddonGetSupportedCardTypeListParam) msg;
			buildMsg = UPTsmMessageFactory.buildSupportedCardTypeList(cardTypeListParam.getPackageName(),
					cardTypeListParam.getHostPacakageName(), cardTypeListParam.getHostHash(),
					cardTypeListParam.getSeId());

			break;

		case 50:
			// 执行非金融指令接口
			UPAddonExecuteCmdParam cmdParam = (UPAddonExecuteCmdParam) msg;
			buildMsg = UPTsmMessageFactory.buildAddonExecuteCmd(
					cmdParam.getSsid(),
					cmdParam.getSign(),
					cmdParam.getHostPackageName());
			break;
		// Unknown codes give an empty body, which sendEncrypted would still encrypt and send to a
		// null URL.
		default:
			buildMsg = "";
			break;
		}
		return buildMsg;
	}

	/**
	 * Packs an event into a Message for the handler, so listeners run on the handler's thread and
	 * never inside the caller's call stack. type becomes msg.what (1 start, 2 progress, 3 error, 4
	 * finish), whichApi is the request code in arg1 and progress goes in arg2. Message.obtain
	 * takes a message from Android's pool instead of allocating one.
	 */
	protected void sendProgress(int type, int whichApi, int progress,
			String appAid, String appName, String resp, String msg) {
		Message message = Message.obtain();
		message.what = type;
		message.arg1 = whichApi;
		message.arg2 = progress;
		Bundle bundle = new Bundle();
		bundle.putString("appAid", appAid);
		bundle.putString("appName", appName);
		bundle.putString("resp", resp);
		bundle.putString("msg", msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Takes no parameter object, since buildRequest(18) ignores msg; the body is parsed as
	 * UPSupportedDevices.
	 */
	public static Bundle getSupportedDevices() {
		return postAndParse(BaseTsmService.buildRequest(
				18, null),
				18,
				new TypeToken<UPResponse<UPSupportedDevices>>() {
				}.getType());
	}

	/**
	 * Handles the server status itself instead of using postAndParse. Success keeps resp "0000",
	 * status "1207" becomes resp 10017, and any other status is copied to resp; in all three cases
	 * the body is stored in msg, so msg is a Serializable whenever parsing succeeded.
	 */
	public static Bundle checkDeviceModel() {
		String msg = BaseTsmService.buildRequest(
				17, null);
		Bundle bundle = BaseTsmService.sendEncrypted(
				17, "POST", msg);
		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			String response = bundle.getString("msg");

			UPResponse<UPDeviceModelCheckedResult> deviceModelStatus = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPDeviceModelCheckedResult>>() {
							}.getType());
			if (deviceModelStatus != null) {
				String code = deviceModelStatus.getStatus().getStatusCode();
				if (deviceModelStatus.isSuccess()) {
					bundle.putSerializable("msg", deviceModelStatus.getBody());
				} else if ("1207".equals(code)) {
					bundle.putString("resp", "10017");
					bundle.putSerializable("msg", deviceModelStatus.getBody());
				} else {
					bundle.putString("resp", code);
					bundle.putSerializable("msg", deviceModelStatus.getBody());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		return bundle;
	}

	/**
	 * Starting point for every result bundle: resp "0000" and an empty bleSessionKey, so both keys
	 * can always be read. The default bleKeyExchange returns this bundle as it is.
	 */
	private static Bundle newResponseBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("resp", "0000");
		bundle.putString("bleSessionKey", "");
		return bundle;
	}

	/**
	 * 执行一组apdu任务，期间按任务和apdu的执行情况进行进度更新和异常通知
	 * 
	 * @return resp为0000时表示成功
	 */
	protected final Bundle runApduTasks(int msgType, String aid, String appName,
			UPApduTaskListItem[] apduTaskListItems, UPResponseHead head) {
		// The lock is held for the whole list. sendEncrypted takes its own class lock for each
		// request inside, which is released between requests.
		synchronized (lock) {
			Bundle executeApdusEndCode = newResponseBundle();
			Bundle ret = new Bundle();

			// Running total of task percents, reported after each task: percents 30 and 70 report
			// 30 and then 100.
			int currentProgress = 0;
			int taskNotBlockedNewProgress;
			for (UPApduTaskListItem apduTaskListItem : apduTaskListItems) {
				taskNotBlockedNewProgress = apduTaskListItem.getPercent();
				String taskId = apduTaskListItem.getId();
				String[] apdu = EMPTY_STRINGS;
				UPExpectResultListItem[] expectResultListItems = null;
				// Only a blocked task stops the list when it fails, returning its resp and msg; a
				// failed non-blocked task is passed over and the next one runs.
				boolean isBlockTask = apduTaskListItem.getBlocked();
				// Each task starts with EMPTY_STRINGS, no expectations and taskItemProgress 0, so
				// its first round only posts an empty response and gets the real APDUs back from
				// the server. Per-APDU progress is enabled only when the item's percent is
				// non-zero.
				ret = executeApdus(msgType, aid, appName, currentProgress, taskNotBlockedNewProgress, 0, taskId,
						apdu, expectResultListItems, head.getTransNoDestination(), head.getTransNoSource(),
						head.getTransTimeDestination(), head.getTransTimeSource());

				String resp = ret.getString("resp");
				if (!"0000".equals(resp) && isBlockTask) {
					String msg = ret.getString("msg");
					executeApdusEndCode.putString("resp", resp);
					executeApdusEndCode.putString("msg", msg);
					return executeApdusEndCode;
				}
				// Added even after a non-blocked task failed, so the total still reaches the sum
				// of all percents.
				currentProgress += apduTaskListItem.getPercent();
				sendProgress(2, msgType,
						currentProgress, aid, appName, "", "");
			}
			// Only the last task's bundle is checked, so a BLE session key returned by an earlier
			// task is not carried over. With an empty task list ret has no key, getString gives
			// null, and nothing is copied.
			if(!TextUtils.isEmpty(ret.getString("bleSessionKey"))){
				String sessionKey = ret.getString("bleSessionKey");
				executeApdusEndCode.putString("bleSessionKey", sessionKey);
			}
			return executeApdusEndCode;
		}

	}

	/*
	 * 卡账户信息查询请求
	 */
	public final Bundle inquireAccountInfo(UPAccountInfoInquiryParam param) {
		// Request code 20 goes through postAndParse, so on success msg holds a
		// UPAccountInfoInquiryResult and otherwise the server's or local error text.
		String msg = BaseTsmService.buildRequest(
				20, param);
		Bundle result = BaseTsmService
				.postAndParse(
						msg,
						20,
						new TypeToken<UPResponse<UPAccountInfoInquiryResult>>() {
						}.getType());
		return result;
	}

	/*
	 * 更新应用数据
	 */
	public final Bundle addonUpdateAppData(UPAddonAppDataUpdateParam param) {
		// The task is marked running and the start event queued before any network call, so
		// listeners get onStart even when the request fails at once.
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 31, 0,
				param.getAppAid(), "", "", "");

		Bundle bundle = sendEncrypted(31,
				"POST",
				buildRequest(31, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDataUpdateResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDataUpdateResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				// Continue means the body carries APDU tasks. The task outcome replaces resp and
				// msg only when it failed, so success keeps resp "0000" with the raw JSON reply
				// still in msg.
				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(31, param.getAppAid(), "", apduTaskListItems,
							apduTaskResp.getHead());

					String resp = taskBundle.getString("resp");
					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}
				} else {
					// Without continue, resp and msg come from the body status whatever it
					// reports, so the finishing event below depends on that code being "0000".
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}

			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		// Cleared before the final event is queued, so a listener calling isTaskRunning from
		// onFinish or onError sees false unless a new task has begun.
		currentTask = null;
		String resp = bundle.getString("resp");
		// Success reports finish at 100, any other resp reports an error at 0 with the code and
		// message. Here, unlike the download operations, "0090" counts as an error.
		if ("0000".equals(resp)) {
			sendProgress(4, 31, 100,
					param.getAppAid(), "", "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 31, 0,
					param.getAppAid(), "", resp, msg);
		}
		return bundle;
	}

	/*
	 * 删除一个App
	 */
	public final Bundle addonDeleteApp(UPAddonAppDeleteParam param) {
		// Same flow as addonUpdateAppData under code 30, keyed by the app AID, with the SE channel
		// closed at the end.
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 30, 0,
				param.getAppAid(), "", "", "");

		Bundle bundle = sendEncrypted(30, "POST",
				buildRequest(30, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDeleteResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDeleteResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(30, param.getAppAid(), "", apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");

					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}

				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}

		// Reached on every outcome, including an early transport failure, and always before the
		// final event is sent.
		seChannel.closeChannel();
		currentTask = null;

		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 30, 100,
					param.getAppAid(), "", "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 30, 0,
					param.getAppAid(), "", resp, msg);
		}
		return bundle;
	}

	/**
	 * 申请一个App下载的Apply
	 */
	public final Bundle addonApplyAppDownload(UPAddonAppDownloadApplyParam param) {

		// Request code 28 only applies for a download; no APDUs run and no progress events are
		// sent, and the result body is parsed as UPAppApplyResult.
		String msg = buildRequest(28, param);
		return BaseTsmService.postAndParse(msg, 28,
				new TypeToken<UPResponse<UPAppApplyResult>>() {
				}.getType());

	}

	/**
	 * Downloads through server-issued APDU tasks, sending start, progress and finish or error
	 * events with both AID and app name. The response is parsed as UPAppDownloadFirstResult.
	 */
	public final Bundle addonDownloadApp(UPAddonAppDownloadParam param) {
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 29, 0,
				param.getAppAid(), param.getAppName(), "", "");

		// 直接发送给服务器
		Bundle bundle = sendEncrypted(29,
				"POST",
				buildRequest(29, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDownloadFirstResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDownloadFirstResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(29, param.getAppAid(),
							param.getAppName(), apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");

					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}

				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		seChannel.closeChannel();
		currentTask = null;

		String resp = bundle.getString("resp");
		// "0090" is treated like "0000" for the finish event, but the bundle still returns "0090",
		// so callers that test only for "0000" see it as a failure.
		if ("0000".equals(resp) || "0090".equals(resp)) {
			Logger.logErrorWithTag("BLETEST", "下载进度为100");
			sendProgress(4, 29, 100,
					param.getAppAid(), param.getAppName(), "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 29, 0,
					param.getAppAid(), param.getAppName(), resp, msg);
		}
		return bundle;
	}

	/**
	 * 验证是否是银联卡
	 */
	public final Bundle addonCheckBinCode(UPAddonCheckBinCodeParam param) {

		// buildRequest(40) hex-encodes and encrypts the PAN, so the plain PAN never appears in the
		// request text.
		String msg = buildRequest(40,
				param);

		return BaseTsmService
				.postAndParse(
						msg,
						40,
						new TypeToken<UPResponse<UPAppCheckBinCodeResult>>() {
						}.getType());

	}

	/**
	 * 执行非标准指令
	 */
	public final Bundle addonExecuteCmd(UPAddonExecuteCmdParam param) {
		// No app is involved, so the task state and every event carry an empty AID and name.
		currentTask = new TaskState();
		currentTask.appId = "";
		currentTask.progress = 0;
		sendProgress(1, 50, 0,
				"", "", "", "");

		// 直接发送给服务器
		Bundle bundle = sendEncrypted(50,
				"POST",
				buildRequest(50, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			// The reply is parsed with the download result type; only its status, head and APDU
			// task list are read here.
			UPResponse<UPAppDownloadFirstResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDownloadFirstResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(50, "", "", apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");

					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}

				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		// currentTask is cleared before the channel closes, the opposite order to the other
		// operations; both still happen before the final event.
		currentTask = null;
		seChannel.closeChannel();

		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 50, 100,
					"", "", "", "");
		} else {
			String msg = bundle.getString("msg");
			Logger.logInfo("BLETEST", "executeCMD respDesc" + msg);
			sendProgress(3, 50, 0,
					"", "", resp, msg);
		}
		return bundle;
	}

	/*
	 * 查询转入卡账户信息
	 */
	public final Bundle addonGetAccountInfo(UPAddonGetAccountInfoParam param) {
		// Request code 34 through postAndParse; success puts a UPAddonGetAccountInfoResult in msg.
		String msgGetAccountInfo = buildRequest(
				34, param);

		return BaseTsmService
				.postAndParse(
						msgGetAccountInfo,
						34,
						new TypeToken<UPResponse<UPAddonGetAccountInfoResult>>() {
						}.getType());

	}

	/**
	 * 获取联名卡的OTP
	 */
	public final Bundle addonGetActiveCode(UPAddonGetActiveCodeParam param) {

		// The one-time code request (41) reuses the phone auth code result type for its body.
		String msgGetOTP = buildRequest(41,
				param);

		return BaseTsmService.postAndParse(msgGetOTP,
				41,
				new TypeToken<UPResponse<UPAddonPhoneAuthCodeResult>>() {
				}.getType());

	}

	/*
	 * 获取应用的详细信息
	 */
	public final Bundle addonGetAppDetail(UPAddonGetAppDetailParam param) {

		// Request code 26 through postAndParse; success puts a UPAddonGetAppDetailResult in msg.
		String msgGetAppInfo = buildRequest(26,
				param);

		return BaseTsmService
				.postAndParse(
						msgGetAppInfo,
						26,
						new TypeToken<UPResponse<UPAddonGetAppDetailResult>>() {
						}.getType());

	}

	/**
	 * 获取联名卡已开通应用列表
	 */
	public final Bundle addonGetAppList(UPAddonGetAppListParam param) {

		// Code 43 builds from the package name, host package name and SE ID of the same parameter
		// class that code 25 uses, and is parsed as UPUniteAppListResult.
		String msgGetAppList = buildRequest(
				43, param);

		return BaseTsmService
				.postAndParse(
						msgGetAppList,
						43,
						new TypeToken<UPResponse<UPUniteAppListResult>>() {
						}.getType());

	}

	/**
	 * 获取当前SE的所有处于中间状态的apply
	 */
	public final Bundle addonGetApplyList(UPAddonGetApplyListParam param) {
		// Request code 36 shares the server path of code 3 but uses the add-on builder, which
		// includes the host package name.
		String msgGetApplyList = buildRequest(
				36, param);

		return BaseTsmService
				.postAndParse(
						msgGetApplyList,
						36,
						new TypeToken<UPResponse<UPAddonGetApplyListResult>>() {
						}.getType());

	}

	/*
	 * 获取指定的一个关联SE模块的应用信息
	 */
	public final Bundle addonGetAssociatedApp(UPAddonGetAssociatedAppParam param) {

		// Request code 24 through postAndParse; success puts a UPAddonGetAssociatedAppResult in
		// msg.
		String msgGetAssociatedApp = buildRequest(24,
				param);

		return BaseTsmService
				.postAndParse(
						msgGetAssociatedApp,
						24,
						new TypeToken<UPResponse<UPAddonGetAssociatedAppResult>>() {
						}.getType());

	}

	/**
	 * 获取银联卡电子协议
	 */
	public final Bundle addonGetBankAgreement(UPAddonGetBankAgreementParam param) {

		// Request code 44 through postAndParse; it sends SE ID, issuer ID and card type and parses
		// a UPAddonGetBankAgreementResult.
		String msgGetBankPactInfo = buildRequest(
				44, param);

		return BaseTsmService
				.postAndParse(
						msgGetBankPactInfo,
						44,
						new TypeToken<UPResponse<UPAddonGetBankAgreementResult>>() {
						}.getType());

	}

	/*
	 * 获取当前SE所有的应用
	 */
	public final Bundle addonGetSeAppList(UPAddonGetSeAppListParam param) {

		// Request code 32 shares the path of code 25 but also sends the transaction status from
		// the parameter.
		String msgGetSEApp = buildRequest(32,
				param);

		return BaseTsmService
				.postAndParse(
						msgGetSEApp,
						32,
						new TypeToken<UPResponse<UPAddonGetSeAppListResult>>() {
						}.getType());

	}

	/*
	 * 获取支持的卡类型
	 */
	public final Bundle addonGetSupportedCardTypes(
			UPAddonGetSupportedCardTypeListParam param) {

		// Request code 49 through postAndParse; success puts a UPSupportedCardTypeListResult in
		// msg.
		String msgGetSupportCardType = buildRequest(
				49, param);

		return BaseTsmService
				.postAndParse(
						msgGetSupportCardType,
						49,
						new TypeToken<UPResponse<UPSupportedCardTypeListResult>>() {
						}.getType());
	}

	/*
	 * 交易要素查询
	 */
	public final Bundle addonGetTransElements(UPAddonGetTransElementsParam param) {
		// Request code 38 through postAndParse; success puts a UPAddonGetTransElementsResult in
		// msg.
		Logger.logInfo("BLETEST", "进入UPTsmProvider中addonGetTransElements");
		String msgTransElement = buildRequest(
				38, param);

		return BaseTsmService
				.postAndParse(
						msgTransElement,
						38,
						new TypeToken<UPResponse<UPAddonGetTransElementsResult>>() {
						}.getType());

	}

	/*
	 * 隐藏一个Apply
	 */
	public final Bundle addonHideApply(UPAddonHideApplyParam param) {

		// Request code 35 shares its path with code 9 but adds the host package name.
		String msgHideApply = buildRequest(35,
				param);
		return BaseTsmService
				.postAndParse(
						msgHideApply,
						35,
						new TypeToken<UPResponse<UPAddonHideApplyResult>>() {
						}.getType());

	}

	/*
	 * SE信息比对，终端需要发送SE模块的应用信息给服务器进行比较
	 */
	public Bundle addonCompareInfo(UPAddonInfoCompareParam param) {
		// Not final, unlike most operations here, so a subclass may replace it; it follows the
		// same steps as compareInfo under request code 37.
		Bundle bundle;
		String msgSE = buildRequest(
				37, param);
		Logger.logErrorWithTag("BLETEST", "进入UPTSM-UPTsmProvider中，"
				+ "addonInfoCompare msg=" + msgSE);
		bundle = sendEncrypted(37,
				"POST", msgSE);
		Logger.logErrorWithTag("BLETEST", "进入UPTSM-UPTsmProvider中，"
				+ "addonInfoCompare result=" + bundle);
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPInfoCompareResult> result = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPInfoCompareResult>>() {
							}.getType());

			if (result != null) {
				UPInfoCompareResult compareResult = result.getBody();
				//put original se id to handle se is unknown
				String originalSeId = param.getSeID();
				String seId = compareResult.getSeId();
				// When the server leaves seId empty, the caller's seID is kept. A caller that sent
				// only an alias also has no seID, so seId then stays empty.
				compareResult.setSeId(TextUtils.isEmpty(seId) ? originalSeId : seId);

				// Continue with tasks runs them under code 15 with null AID and name; continue
				// with no tasks leaves the bundle as sent, resp "0000" with the raw JSON string in
				// msg.
				if (result.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = compareResult
							.getApduTasks();
					// apduTasks非空时执行，否则直接返回
					if (apduTaskListItems != null && apduTaskListItems.length > 0) {
						Bundle taskBundle = runApduTasks(
								15,
								null, null, apduTaskListItems,
								result.getHead());
						String resp = taskBundle.getString("resp");
						if ("0000".equals(resp)) {
							bundle.putSerializable("msg", compareResult);
						} else {
							// A failed task replaces the whole bundle, so resp and msg come from
							// runApduTasks and the compare result is dropped.
							bundle = taskBundle;
						}
					}
				} else {
					if (result.isSuccess()) {
						bundle.putSerializable("msg", result.getBody());
					} else {
						bundle.putString("resp", result.getStatus().getStatusCode());
						bundle.putString("msg", result.getStatus().getStatusDescription());
					}
				}
			} else {
				// 解析出错
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}

		// Closed whatever the outcome, including a transport failure before any APDU was sent.
		seChannel.closeChannel();

		return bundle;
	}

	/*
	 * 请求短信验证码
	 */
	public final Bundle addonGetPhoneAuthCode(UPAddonPhoneAuthCodeParam phoneAuthCodeParameter) {

		// Request code 33 through postAndParse; success puts a UPAddonPhoneAuthCodeResult in msg.
		String msgPhoneAuthCode = buildRequest(
				33, phoneAuthCodeParameter);

		return BaseTsmService
				.postAndParse(
						msgPhoneAuthCode,
						33,
						new TypeToken<UPResponse<UPAddonPhoneAuthCodeResult>>() {
						}.getType());

	}

	
	/**
	 * 发起联名卡业务开通申请
	 */
	public final Bundle addonUniteApplyApp(UPAddonUniteAppApplyParam param) {
		
		// A mismatched card type and account makes buildRequest(47) return an empty body, which is
		// still posted here.
		String msgApp = buildRequest(47, param);

		return BaseTsmService.postAndParse(msgApp,47,
				new TypeToken<UPResponse<UPAddonUniteAppApplyResult>>() {
				}.getType());

	}
	
	/*
	 * 联名卡应用删除
	 */
	public final Bundle addonUniteDeleteApp(UPAddonUniteAppDeleteParam param) {
		// getMpanId() is used as the AID in task state and in every event, since this flow has no
		// app AID.
		currentTask = new TaskState();
		currentTask.appId = param.getMpanId();
		currentTask.progress = 0;
		sendProgress(1, 46, 0,
				param.getMpanId(), "", "", "");

		Bundle bundle = sendEncrypted(46,
				"POST", buildRequest(46, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDeleteResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDeleteResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(46,
							param.getMpanId(), "", apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");
					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}
				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}

			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		seChannel.closeChannel();
		currentTask = null;
		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 46, 100,
					param.getMpanId(), "", "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 46, 0,
					param.getMpanId(), "", resp, msg);
		}
		return bundle;
	}
	
	/**
	 * Same flow as addonDownloadApp, keyed by getmPanId() with an empty app name, and with "0090"
	 * also counted as finished.
	 */
	public final Bundle addonUniteDownloadApp(UPAddonUniteAppDownloadParam param) {
		currentTask = new TaskState();
		currentTask.appId = param.getmPanId();
		currentTask.progress = 0;
		sendProgress(1, 45, 0,
				param.getmPanId(), "", "", "");

		Bundle bundle = sendEncrypted(45,
				"POST",
				buildRequest(45, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDownloadFirstResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDownloadFirstResult>>() {
							}.getType());
			if (apduTaskResp != null) {

				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(45, param.getmPanId(),
							"", apduTaskListItems, apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");

					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}

				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		seChannel.closeChannel();
		currentTask = null;

		String resp = bundle.getString("resp");
		if ("0000".equals(resp) || "0090".equals(resp)) {
			Logger.logErrorWithTag("BLETEST", "下载进度为100");
			sendProgress(4, 45, 100,
					param.getmPanId(), "", "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 45, 0,
					param.getmPanId(), "", resp, msg);
		}
		return bundle;
	}
	
	/**
	 * 激活联名卡业务
	 */
	public final Bundle addonUniteActivateCard(UPAddonUniteCardActiveParam param) {
		
		// Request code 42 sends the OTP for checking; success puts a UPUniteAppActiveResult in
		// msg.
		String msgAct = buildRequest(42,
				param);

		return BaseTsmService.postAndParse(msgAct,
				42,
				new TypeToken<UPResponse<UPUniteAppActiveResult>>() {
				}.getType());

		
	}
	
	/**
	 * 申请App
	 */
	public final Bundle applyApp(UPAppApplyParam param) {

		// Request code 7 needs a non-null accountInfo and holderInfo, because buildRequest reads
		// both without checks.
		String msg = buildRequest(7, param);
		return postAndParse(msg, 7,
				new TypeToken<UPResponse<UPAppApplyResult>>() {
				}.getType());

	}

	/*
	 * 更新应用数据
	 */
	public final Bundle updateAppData(UPAppDataUpdateParam param) {

		// Runs the same server and APDU flow as addonUpdateAppData under code 12, but sends no
		// start, finish or error events and never sets currentTask.
		Bundle bundle = sendEncrypted(12, "POST",
				buildRequest(12, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDataUpdateResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDataUpdateResult>>() {
							}.getType());
			if (apduTaskResp != null) {
				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(12,
							param.getAppAid(), "", apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");
					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}
				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		return bundle;
	}

	/*
	 * 删除卡应用
	 */
	public final Bundle deleteApp(UPAppDeleteParam param) {

		// Same flow as addonDeleteApp using the non-add-on request code 6.
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 6,
				0, param.getAppAid(), "", "", "");

		Bundle bundle = sendEncrypted(6, "POST",
				buildRequest(6, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDeleteResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDeleteResult>>() {
							}.getType());
			if (apduTaskResp != null) {
				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(6,
							param.getAppAid(), "", apduTaskListItems,
							apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");
					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}
				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		seChannel.closeChannel();
		currentTask = null;
		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 6,
					100, param.getAppAid(), "", "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 6, 0,
					param.getAppAid(), "", resp, msg);
		}
		return bundle;

	}

	/*
	 * 下载App
	 */
	public final Bundle downloadApp(UPAppDownloadParam param) {

		// Same flow as addonDownloadApp using the non-add-on request code 11.
		currentTask = new TaskState();
		currentTask.appId = param.getAppAid();
		currentTask.progress = 0;
		sendProgress(1, 11, 0,
				param.getAppAid(), param.getAppName(), "", "");

		Bundle bundle = sendEncrypted(11, "POST",
				buildRequest(11, param));
		if ("0000".equals(bundle.getString("resp"))) {
			String response = bundle.getString("msg");
			UPResponse<UPAppDownloadFirstResult> apduTaskResp = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPAppDownloadFirstResult>>() {
							}.getType());
			if (apduTaskResp != null) {
				if (apduTaskResp.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = apduTaskResp.getBody().getApduTasks();
					Bundle taskBundle = runApduTasks(11,
							param.getAppAid(), param.getAppName(),
							apduTaskListItems, apduTaskResp.getHead());
					String resp = taskBundle.getString("resp");
					if (!"0000".equals(resp)) {
						bundle.putString("resp", resp);
						bundle.putString("msg", taskBundle.getString("msg"));
					}
				} else {
					bundle.putString(
							"resp",
							apduTaskResp.getBody()
									.getStatus().getStatusCode());
					bundle.putString(
							"msg",
							apduTaskResp.getBody()
									.getStatus().getStatusDescription());
				}
			} else {
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		seChannel.closeChannel();
		currentTask = null;
		String resp = bundle.getString("resp");
		if ("0000".equals(resp)) {
			sendProgress(4, 11,
					100, param.getAppAid(), param.getAppName(), "", "");
		} else if ("0090".equals(resp)) {
			// "0090" gets its own log line but the same finish event as "0000"; the bundle still
			// returns "0090".
			Logger.logErrorWithTag("BLETEST", "*********current percentage=100");
			sendProgress(4, 11,
					100, param.getAppAid(), param.getAppName(), "", "");
		} else {
			String msg = bundle.getString("msg");
			sendProgress(3, 11,
					0, param.getAppAid(), param.getAppName(), resp, msg);
		}
		return bundle;

	}

	/*
	 * 搜索应用
	 */
	public final Bundle searchApps(UPAppSearchParam param) {

		// Request code 10 sends the SE ID and keywords; success puts a UPAppSearchResult in msg.
		String msgSearch = buildRequest(10, param);
		return postAndParse(msgSearch, 10,
				new TypeToken<UPResponse<UPAppSearchResult>>() {
				}.getType());
	}

	/*
	 * BLE密钥交换，基类直接返回成功结果
	 */
	public Bundle bleKeyExchange(UPBleKeyExchangeParam param) {
		// Gives a plain success bundle with an empty bleSessionKey and no network call; not final,
		// so a subclass can perform the exchange instead.
		return newResponseBundle();
	}

	/*
	 * 获取应用的详细信息
	 */
	public final Bundle getAppInfo(UPGetAppInfoParam param) {

		// Request code 2 through postAndParse; success puts a UPAppInfoInquiryResult in msg.
		String msgAppInfo = buildRequest(2, param);
		return postAndParse(msgAppInfo, 2,
				new TypeToken<UPResponse<UPAppInfoInquiryResult>>() {
				}.getType());
	}

	public final Bundle getAppList(UPGetAppListParam param) {
		// Request code 1 builds from the parameter's SE ID only; success puts a
		// UPAppListInquiryResult in msg.
		String msgAppList = buildRequest(1, param);
		return postAndParse(msgAppList, 1,
				new TypeToken<UPResponse<UPAppListInquiryResult>>() {
				}.getType());
	}

	/**
	 * 获取当前SE的所有处于中间状态的apply
	 */
	public final Bundle getApplyList(UPGetApplyListParam param) {
		// Request code 3 sends only the SE ID, unlike code 36, which adds the host package name.
		String msgGetApplyList = buildRequest(3,
				param);
		return postAndParse(
				msgGetApplyList,
				3,
				new TypeToken<UPResponse<UPEseApplyListInquiryResult>>() {
				}.getType());

	}

	public final Bundle getSeAppInfo(UPGetSeAppInfoParam param) {

		// Request code 5 through postAndParse; success puts a UPSeAppInfoInquiryResult in msg.
		String msgSEAppInfo = buildRequest(5, param);
		return postAndParse(msgSEAppInfo,
				5,
				new TypeToken<UPResponse<UPSeAppInfoInquiryResult>>() {
				}.getType());
	}

	public final Bundle getSeAppList(UPGetSeAppListParam param) {

		// Request code 4 through postAndParse; success puts a UPSeAppListInquiryResult in msg.
		String msgSEAppList = buildRequest(4, param);
		return postAndParse(msgSEAppList, 4,
				new TypeToken<UPResponse<UPSeAppListInquiryResult>>() {
				}.getType());
	}

	/*
	 * 交易要素查询
	 */
	public final Bundle getTransElements(UPGetTransElementsParam param) {
		// Request code 19 through postAndParse; success puts a UPGetTransElementsResult in msg.
		String msgTransElements = buildRequest(19, param);
		return postAndParse(msgTransElements, 19,
				new TypeToken<UPResponse<UPGetTransElementsResult>>() {
				}.getType());
	}

	/*
	 * 隐藏一个Apply
	 */
	public final Bundle hideApply(UPHideApplyParam param) {
		// Request code 9 sends only the apply ID; success puts a UPApplyHiddenResult in msg.
		String msgHideApply = buildRequest(9, param);
		return postAndParse(msgHideApply, 9,
				new TypeToken<UPResponse<UPApplyHiddenResult>>() {
				}.getType());
	}

	/*
	 * SE信息比对，终端需要发送SE模块的应用信息给服务器进行比较
	 */
	public final Bundle compareInfo(UPInfoCompareParam param) {
		Bundle bundle;
		// Builds the non-add-on compare request (code 15), then follows addonCompareInfo step for
		// step, including the fallback to the caller's SE ID.
		String msgSE = buildRequest(15, param);

		bundle = BaseTsmService.sendEncrypted(
				15, "POST", msgSE);
		if ("0000".equals(bundle.getString("resp"))) {

			String response = bundle.getString("msg");
			UPResponse<UPInfoCompareResult> result = BaseTsmService
					.fromJson(
							response,
							new TypeToken<UPResponse<UPInfoCompareResult>>() {
							}.getType());

			if (result != null) {
				UPInfoCompareResult compareResult = result.getBody();
				//put original se id to handle se is unknown
				String originalSeId = param.getSeID();
				String seId = compareResult.getSeId();
				compareResult.setSeId(TextUtils.isEmpty(seId) ? originalSeId : seId);

				// With continue but an empty or null task list nothing runs, and the bundle keeps
				// resp "0000" with the raw JSON text in msg.
				if (result.isContinue()) {
					UPApduTaskListItem[] apduTaskListItems = compareResult
							.getApduTasks();
					// apduTasks非空时执行，否则直接返回
					if (apduTaskListItems != null && apduTaskListItems.length > 0) {

						Bundle taskBundle = runApduTasks(
								15, null,
								null, apduTaskListItems, result.getHead());
						String resp = taskBundle.getString("resp");
						if ("0000".equals(resp)) {
							bundle.putSerializable("msg", compareResult);
						} else {
							bundle = taskBundle;
						}
					}
				} else {
					if (result.isSuccess()) {
						bundle.putSerializable("msg", result.getBody());
					} else {
						bundle.putString("resp", result.getStatus().getStatusCode());
						bundle.putString("msg", result.getStatus().getStatusDescription());
					}
				}
			} else {
				// 解析出错
				bundle.putString("resp", "10016");
				bundle.putString("msg", "");
			}
		}
		// Closed on every path, even when no APDU was exchanged.
		seChannel.closeChannel();
		return bundle;
	}

	/*
	 * 同步地铁站点数据接口
	 */
	public final Bundle syncMetroStationData(UPMetorStationDataSyncParam param) {
		// The client's highest version is narrowed to int in buildRequest before sending; success
		// puts a UPMetroStationDataSyncResult in msg.
		String msgMetroStationSync = buildRequest(22, param);
		return postAndParse(msgMetroStationSync, 22,
				new TypeToken<UPResponse<UPMetroStationDataSyncResult>>() {
				}.getType());
	}

	/*
	 * 请求短信验证码
	 */
	public final Bundle getPhoneAuthCode(UPPhoneAuthCodeParam phoneAuthCodeParameter) {
		// Request code 16 through postAndParse; success puts a UPPhoneAuthCodeResult in msg.
		String msgPhoneAuthCode = buildRequest(16, phoneAuthCodeParameter);
		return postAndParse(msgPhoneAuthCode, 16,
				new TypeToken<UPResponse<UPPhoneAuthCodeResult>>() {
				}.getType());
	}

	/**
	 * No duplicate check, so a listener added twice receives each event twice.
	 */
	public final void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * True only while a tracked operation runs; operations that never set currentTask, such as
	 * updateAppData or compareInfo, do not count.
	 */
	public final boolean isTaskRunning() {
		return currentTask != null;
	}

	/**
	 * Request code 14 takes no parameter object; success puts a UPMenuConfigInquiryResult in msg.
	 */
	public final Bundle getMenuConfig() {
		return postAndParse(BaseTsmService.buildRequest(
				14, null),
				14,
				new TypeToken<UPResponse<UPMenuConfigInquiryResult>>() {
				}.getType());
	}

	/*
	 * 获取当前SE的所有应用信息
	 */
	public final Bundle getHostAppList(UPAddonGetAppListParam param) {
		// Request code 25 sends the SE ID and host package name; success puts a
		// UPAddonGetAppListResult in msg.
		String msgHostAppList = buildRequest(25, param);
		return postAndParse(msgHostAppList, 25,
				new TypeToken<UPResponse<UPAddonGetAppListResult>>() {
				}.getType());
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public final void removeListener(ProgressListener listener) {
		listeners.remove(listener);
	}

}
