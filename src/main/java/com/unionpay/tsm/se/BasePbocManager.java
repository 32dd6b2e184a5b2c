/*
 * Drives a PBOC e-cash applet through MediaEngine APDUs and an e-cash server over HTTP, using one
 * Android Bundle per transaction as shared state. Helpers build DOL data, run GPO and both
 * GENERATE AC steps, assemble IC card data, post load and notify requests, and split transaction
 * log records. Each step reads tags left by earlier steps and writes its own results back. So
 * execGac2 relies on the 9F27 written by its own generateAc, initDcData reads tags filled by DOL
 * building and GENERATE AC, and only a notify-mode initDcData picks up the DF31 written by
 * saveScriptResult.
 */
package com.unionpay.tsm.se;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.unionpay.tsm.data.UPCardInfo;
import com.unionpay.tsm.data.UPCardTransRecord;
import com.unionpay.tsm.io.AuthException;
import com.unionpay.tsm.io.HttpRequestSender;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.utils.Logger;
import com.unionpay.tsm.utils.UPTsmMessageFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PBOC（EMV）电子现金业务的基类：APDU交换、GPO/读记录/GAC、圈存报文和交易日志的解析
 */
public abstract class BasePbocManager {

	/** 卡片管理器（主安全域）和辅助安全域 */
	private static final String CARD_MANAGER_AID = "A000000151000000";
	private static final String SSD_AID = "A0000003335344";
	/** 电子现金的PDOL：电子现金终端支持指示器、授权金额、交易货币代码 */
	private static final String PDOL = "9F7A019F02065F2A02";
	/**
	 * Tag queried with GET DATA by readCvn2.
	 */
	private static final String CVN2_TAG = "DF71";
	/** 上送的IC卡数据（55域）包含的标签 */
	private static final String[] DC_TAGS = { "9F26", "9F27", "9F10", "9F37",
			"9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F79" };

	protected static String[] loadMacTags = { "AMT", "CUR", "5A", "5F34",
			"DCD", "PIN", "AUTHID" };
	protected static String[] notifyMacTags = { "AMT", "CUR", "5A", "5F34",
			"DCD", "AUTHID" };

	protected Context appContext;
	protected String logTag;
	protected MediaEngine mediaEngine;
	/**
	 * Starts as an empty string, not null, until it is assigned.
	 */
	protected String seId = "";

	protected BasePbocManager(MediaEngine mediaEngine) {
		this.mediaEngine = mediaEngine;
	}

	protected Bundle createBundle() {
		return new Bundle();
	}

	/**
	 * Starts with action_resp_code "00", so a caller reporting failure must overwrite it.
	 */
	protected Bundle createResultBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("action_resp_code", "00");
		return bundle;
	}

	/**
	 * 选择卡片管理器
	 * 
	 * @return 选择应答，失败时返回""
	 */
	protected String openChannel() {
		return select(CARD_MANAGER_AID);
	}

	/**
	 * 选择辅助安全域
	 * 
	 * @return 选择应答，失败时返回""
	 */
	protected String selectSsd() {
		return select(SSD_AID);
	}

	private String select(String aid) {
		// Lc comes from lengthHex: SSD_AID has 14 hex chars, giving "07" and the command
		// "00A4040007A0000003335344". Any status word other than 9000 turns the reply into "", so
		// callers test for emptiness.
		String resp = sendApdu("00A40400" + lengthHex(aid) + aid);
		return resp.endsWith("9000") ? resp : "";
	}

	/**
	 * 发送一条APDU；61xx时取回剩余数据，6Cxx时按卡片给出的长度重发
	 * 
	 * @return 卡片的完整应答（含状态字），设备无应答时返回""
	 */
	protected String sendApdu(String apdu) {
		Logger.logDebugWithTag("apdu", "send " + apdu);
		String resp = mediaEngine.transmitHex(apdu);
		// A bare 4-char status reply is retried once. For "61xx", GET RESPONSE is sent with Le xx,
		// so "6110" sends "00C0000010". For "6Cxx", the original command is resent with its last
		// byte, taken as Le, replaced by xx. The retried reply is not checked again.
		if (resp != null && resp.length() == 4 && resp.startsWith("61")) {
			resp = mediaEngine.transmitHex("00C00000" + resp.substring(2));
		} else if (resp != null && resp.length() == 4 && resp.startsWith("6C")) {
			resp = mediaEngine.transmitHex(apdu.substring(0, apdu.length() - 2)
					+ resp.substring(2));
		}
		Logger.logDebugWithTag("apdu", "resp " + resp);
		// A null from the device becomes "", so every caller can call endsWith or isEmpty without
		// a null check.
		return resp == null ? "" : resp;
	}

	/**
	 * GET PROCESSING OPTIONS
	 * 
	 * @return GPO应答，失败时返回""
	 */
	protected String execGpo(Bundle bundle) {
		// PDOL parses to 9F7A:1, 9F02:6 and 5F2A:2, giving 18 hex chars of data. Wrapped as
		// "83"+"09"+data, that is 11 bytes, so the command is "80A80000" + "0B" + pdolData + "00".
		// Missing tags are filled and written into the bundle by buildDolData.
		String dolData = buildDolData(PDOL, bundle);
		String pdolData = "83" + lengthHex(dolData) + dolData;
		String resp = sendApdu("80A80000" + lengthHex(pdolData) + pdolData + "00");
		return resp.endsWith("9000") ? resp : "";
	}

	/**
	 * 第一次GENERATE AC，请求ARQC
	 * 
	 * @return 卡片应答，失败时返回""
	 */
	protected String execGac1(String cdol1, Bundle bundle) {
		// Reference control "80" is the first-AC request; the response fields are split into the
		// bundle by generateAc.
		return generateAc("80", cdol1, bundle);
	}

	/**
	 * 第二次GENERATE AC，请求TC；卡片拒绝（AAC）时返回""
	 */
	protected String execGac2(String cdol2, Bundle bundle) {
		// With no CDOL2 there is no second GENERATE AC, and the result counts as a failure.
		if (TextUtils.isEmpty(cdol2)) {
			return "";
		}
		String resp = generateAc("40", cdol2, bundle);
		// 9F27 was just overwritten from this reply, so only a cryptogram information byte of
		// exactly "40" is accepted.
		return "40".equals(bundle.getString("9F27")) ? resp : "";
	}

	private String generateAc(String referenceControl, String cdol, Bundle bundle) {
		String cdolData = buildDolData(cdol, bundle);
		String resp = sendApdu("80AE" + referenceControl + "00"
				+ lengthHex(cdolData) + cdolData + "00");
		String format1 = ByteCodec.getTlvValue(resp, "80");
		// Format-1 data needs at least 22 hex chars (11 bytes): 1 byte for 9F27, 2 bytes for 9F36
		// and 8 bytes for 9F26. Anything after that becomes 9F10, possibly empty.
		if (!resp.endsWith("9000") || format1.length() < 22) {
			return "";
		}
		bundle.putString("9F27", format1.substring(0, 2));
		bundle.putString("9F36", format1.substring(2, 6));
		bundle.putString("9F26", format1.substring(6, 22));
		bundle.putString("9F10", format1.substring(22));
		return resp;
	}

	/**
	 * 按DOL拼接数据：取bundle中长度相符的值，否则取终端数据，并记入bundle
	 */
	private static String buildDolData(String dol, Bundle bundle) {
		StringBuilder data = new StringBuilder();
		HashMap<String, Integer> lengths = parseDol(dol);
		// parseDol returns a LinkedHashMap, so values are appended in DOL order, which the card
		// requires.
		for (String tag : lengths.keySet()) {
			int length = lengths.get(tag) * 2;
			String value = bundle.getString(tag);
			// A bundle value is reused only at the exact length. Otherwise the terminal default is
			// stored back, so later steps send the same value; for example, GAC1 and the field-55
			// data carry the same 9F37.
			if (value == null || value.length() != length) {
				value = terminalValue(tag, length, bundle);
				bundle.putString(tag, value);
			}
			data.append(value);
		}
		return data.toString();
	}

	private static String terminalValue(String tag, int length, Bundle bundle) {
		String time = bundle.getString("SUBMIT_TIME");
		// SUBMIT_TIME gives 9A from chars 2–7 and 9F21 from chars 8–13, so it needs at least 14
		// chars. These fixed-source values are returned without padding to the DOL length.
		if ("9A".equals(tag) && time != null) {
			return time.substring(2, 8);
		} else if ("9F21".equals(tag) && time != null) {
			return time.substring(8, 14);
		} else if ("9F37".equals(tag)) {
			// Here length counts hex chars, so a 4-byte 9F37 gets 4 random bytes from
			// SecureRandom.
			byte[] unpredictable = new byte[length / 2];
			new SecureRandom().nextBytes(unpredictable);
			return ByteCodec.bytesToHex(unpredictable);
		} else if ("9F1A".equals(tag) || "5F2A".equals(tag)) {
			return "0156";
		} else if ("9C".equals(tag)) {
			// 圈存
			return "60";
		} else if ("9F7A".equals(tag)) {
			return "01";
		}
		// Every other tag is zero-filled to the DOL length; an unset 9F02 of 6 bytes becomes
		// twelve '0' chars.
		StringBuilder zeros = new StringBuilder();
		while (zeros.length() < length) {
			zeros.append('0');
		}
		return zeros.toString();
	}

	/**
	 * 组装上送的IC卡数据（DCD）；圈存通知时附带脚本执行结果
	 */
	protected void initDcData(Bundle bundle, boolean notify) {
		// For the load request, the current balance is read from the card into 9F79 before the
		// data is assembled.
		if (!notify) {
			bundle.putString("9F79", readBalance(false));
		}
		StringBuilder data = new StringBuilder();
		// DC_TAGS fixes the order, and tags with no value are skipped rather than sent with zero
		// length.
		for (String tag : DC_TAGS) {
			appendTlv(data, tag, bundle.getString(tag));
		}
		if (notify) {
			appendTlv(data, "DF31", bundle.getString("DF31"));
		}
		bundle.putString("DCD", data.toString());
	}

	private static void appendTlv(StringBuilder data, String tag, String value) {
		// Emits tag, one length byte and value; null or empty values add nothing.
		if (!TextUtils.isEmpty(value)) {
			data.append(tag).append(lengthHex(value)).append(value);
		}
	}

	/**
	 * 向电子现金服务器发送圈存请求，成功时将ARPC（91）和发卡行脚本（86）存入bundle
	 * 
	 * @return "00"表示成功，否则为服务器的应答码（说明在MSG中）
	 */
	protected String execLoad(Bundle bundle, boolean isBle) {
		// Each pair maps a JSON name to a bundle key. Under org.json, a null bundle value leaves
		// that key out of the request.
		String[][] fields = { { "order_amount", "AMT" }, { "order_currency", "CUR" },
				{ "pan", "AN1" }, { "card_seq_id", "5F34" }, { "icc_data", "DCD" },
				{ "pin", "PIN" }, { "auth_id", "AUTHID" }, { "mer_id", "MERID" },
				{ "terminal_id", "TID" }, { "sp_id", "SPID" }, { "sign", "SIGN" },
				{ "encrypt_data", "ENCRYPT_KEY_FIELD" } };
		JSONObject params = postToEcashServer("load", fields, bundle, isBle);
		if (params != null) {
			// optString yields "" when icc_data is absent, and the 91 and 86 values are whatever
			// getTlvValue returns for it.
			String iccData = params.optString("icc_data");
			bundle.putString("91", ByteCodec.getTlvValue(iccData, "91"));
			bundle.putString("86", ByteCodec.getTlvValue(iccData, "86"));
		}
		// RESP is always set by postToEcashServer: either the server's code or the preset one.
		return bundle.getString("RESP");
	}

	/**
	 * 圈存完成后向电子现金服务器发送通知
	 * 
	 * @return "00"表示服务器已确认
	 */
	protected String execLoadNotify(Bundle bundle, boolean isBle) {
		String[][] fields = { { "order_amount", "AMT" }, { "order_currency", "CUR" },
				{ "pan", "AN1" }, { "card_seq_id", "5F34" }, { "icc_data", "DCD" },
				{ "auth_id", "AUTHID" }, { "script_result", "DF31" },
				{ "encrypt_data", "ENCRYPT_KEY_FIELD" } };
		// The reply's params are ignored; only RESP and MSG matter for notify.
		postToEcashServer("notify", fields, bundle, isBle);
		return bundle.getString("RESP");
	}

	/**
	 * 以会话密钥加密发送请求；应答码存入RESP、说明存入MSG
	 * 
	 * @return 成功时为应答的params，否则为null
	 */
	private JSONObject postToEcashServer(String cmd, String[][] fields,
			Bundle bundle, boolean isBle) {
		// Preset code kept for every path that ends before a server reply is parsed.
		bundle.putString("RESP", "20021");
		try {
			JSONObject params = new JSONObject();
			for (String[] field : fields) {
				params.put(field[0], bundle.getString(field[1]));
			}
			JSONObject request = new JSONObject();
			request.put("cmd", cmd);
			request.put("params", params);
			HashMap<String, String> header = new HashMap<String, String>();
			// SESSIONID from the bundle is sent as the sid header.
			header.put("sid", bundle.getString("SESSIONID"));
			String response = (String) HttpRequestSender.sendMessage(
					UPTsmMessageFactory.getBLEECashTopUpUrl(),
					UPTsmMessageFactory.encryptRequest(request.toString(), isBle),
					"POST", header, false);
			String result = UPTsmMessageFactory.decryptResponse(response, isBle);
			// An empty decrypted reply returns null and leaves RESP at its preset value.
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			JSONObject resultJson = new JSONObject(result);
			// getString throws JSONException when "resp" is missing, so RESP keeps the preset
			// code.
			bundle.putString("RESP", resultJson.getString("resp"));
			bundle.putString("MSG", resultJson.optString("msg"));
			// A non-"00" code still records RESP and MSG, but callers get null params.
			return "00".equals(resultJson.getString("resp")) ? resultJson
					.optJSONObject("params") : null;
		} catch (IOException e) {
			// In every catch branch RESP stays at the preset code, so callers cannot tell these
			// failures apart.
			Logger.logError(cmd + " failed: " + e);
		} catch (AuthException e) {
			Logger.logError(cmd + " refused");
		} catch (JSONException e) {
			Logger.logError(cmd + " reply is not JSON");
		}
		return null;
	}

	/**
	 * 记录发卡行脚本结果（DF31）：结果（2成功、1失败）和脚本标识
	 */
	protected void saveScriptResult(boolean success, Bundle bundle) {
		// Produces 5 bytes, for example "2000000000" on success: the first nibble is the result
		// and the rest is a zero script identifier.
		bundle.putString("DF31", (success ? "20" : "10") + "00000000");
	}

	/**
	 * 读取电子现金余额（9F79）
	 * 
	 * @param apdu
	 *            为true时返回卡片的完整应答，否则只返回余额
	 */
	protected String readBalance(boolean apdu) {
		String resp = sendApdu("80CA9F7900");
		// With apdu false, only the 9F79 value is extracted from the GET DATA reply.
		return apdu ? resp : ByteCodec.getTlvValue(resp, "9F79");
	}

	protected String readCvn2() {
		String cvn2 = ByteCodec.getTlvValue(sendApdu("80CA" + CVN2_TAG + "00"),
				CVN2_TAG);
		// Strips trailing 'F' padding nibbles, so "123F" becomes "123"; only upper-case F is
		// removed.
		while (cvn2.endsWith("F")) {
			cvn2 = cvn2.substring(0, cvn2.length() - 1);
		}
		return cvn2;
	}

	/**
	 * @return 交易日志格式（9F4F）中每个标签的长度
	 */
	protected HashMap<String, Integer> parseTagLengths(String response) {
		return parseDol(ByteCodec.getTlvValue(response, "9F4F"));
	}

	/**
	 * @return 交易日志格式中的标签，按记录中的顺序
	 */
	protected List<String> parseLogFormat(String logFormat) {
		// Key order follows the LinkedHashMap from parseDol, which is the field order inside each
		// record.
		return new ArrayList<String>(parseDol(logFormat).keySet());
	}

	/**
	 * 按日志格式拆分一条日志记录；商户名称（9F4E）转为文本。记录不完整时返回空表
	 */
	protected HashMap<String, String> parseLogRecord(
			HashMap<String, Integer> tagLengths, List<String> logFormat,
			String record) {
		HashMap<String, String> values = new HashMap<String, String>();
		int pos = 0;
		for (String tag : logFormat) {
			int length = tagLengths.get(tag) * 2;
			// Each field needs 4 hex chars to spare past its end. With lengths 6 and 2 bytes, the
			// record must hold at least 20 chars. A short record drops all parsed fields.
			if (pos + length + 4 > record.length()) {
				return new HashMap<String, String>();
			}
			String value = record.substring(pos, pos + length);
			if ("9F4E".equals(tag)) {
				// The bytes are decoded with the platform default charset, then NULs are removed
				// and surrounding spaces trimmed.
				value = new String(ByteCodec.hexToBytes(value)).replace("\0", "").trim();
			}
			values.put(tag, value);
			pos += length;
		}
		return values;
	}

	/**
	 * 解析DOL（标签+长度的列表）
	 */
	private static HashMap<String, Integer> parseDol(String dol) {
		LinkedHashMap<String, Integer> lengths = new LinkedHashMap<String, Integer>();
		int pos = 0;
		// Stops when fewer than 4 hex chars remain, so a trailing fragment is ignored.
		while (pos + 4 <= dol.length()) {
			int tagEnd = pos + 2;
			// A first tag byte whose low 5 bits are all 1 marks a two-byte tag, as with 9F or 5F.
			// Longer tags are not handled.
			if ((Integer.parseInt(dol.substring(pos, pos + 2), 16) & 0x1F) == 0x1F) {
				tagEnd += 2;
			}
			// The length is one byte. A repeated tag overwrites its length but keeps its first
			// position.
			lengths.put(dol.substring(pos, tagEnd),
					Integer.parseInt(dol.substring(tagEnd, tagEnd + 2), 16));
			pos = tagEnd + 2;
		}
		return lengths;
	}

	private static String lengthHex(String hex) {
		// Takes the byte count as hex chars divided by 2, so 18 chars give "09". The cast to byte
		// wraps counts above 255, and an odd char count rounds down.
		return ByteCodec.byteToHex((byte) (hex.length() / 2));
	}

	protected abstract Bundle initAppForTransaction(String activeKey,
			Bundle bundle);

	protected abstract void prepareTransactionData(Bundle bundle,
			boolean terminal, boolean amount);

	public abstract Bundle startPbocLoad(String activeKey, String amount,
			String pin, String merchantId, String signer, String spId);

	public abstract Bundle setDefaultCard(String abstractFlag);

	protected abstract Bundle execSetDefaultCard(String abstractFlag);

	public abstract UPCardInfo getCardInfo(String pin);

	public abstract UPCardTransRecord[] getTransRecords(String abstractFlag);

	public abstract String getDefaultAppId(String signer);

	public abstract String getBalance(String signer, boolean apdu);

	public abstract String getSeId(String objTag);
}
