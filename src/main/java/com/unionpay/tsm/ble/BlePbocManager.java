/*
 * Runs a Bluetooth secure-element top-up ("load") and card queries by sending APDU hex strings
 * through the shared media engine. startPbocLoad drives one load in a fixed order: session key
 * exchange, card initialisation (GPO, record reads, first GENERATE AC), PIN encryption, filling
 * the load fields, MAC signing and encryption, the load request, then the issuer response, second
 * GENERATE AC and an advice notification. Every step reads and writes tag-keyed strings in one
 * Bundle, so each step depends on the entries left by the ones before it. Public entry points are
 * synchronized on the single instance, so one card conversation runs at a time.
 */
package com.unionpay.tsm.ble;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.unionpay.tsm.data.UPCardInfo;
import com.unionpay.tsm.data.UPCardTransRecord;
import com.unionpay.tsm.io.AuthException;
import com.unionpay.tsm.io.HttpRequestSender;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.se.BasePbocManager;
import com.unionpay.tsm.se.ByteCodec;
import com.unionpay.tsm.utils.DeviceInfo;
import com.unionpay.tsm.utils.Logger;
import com.unionpay.tsm.utils.UPTsmMessageFactory;
import com.unionpay.tsm.utils.UPTsmUtils;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlePbocManager extends BasePbocManager {

	/**
	 * Lazily created singleton; getInstance fills it once, and later calls ignore their context
	 * argument.
	 */
	private static BlePbocManager instance = null;

	/**
	 * Passed as genMacFlag so that encryptToBundle also stores the ciphertext in the bundle.
	 */
	private static final Boolean GEN_MAC_PARAM = true;

	private static final Boolean GEN_MAC_PARAM_WITHOUT_UPCAR = false;

	/**
	 * Maps bundle tag keys to the field names used in the MAC string; tags without an entry add no
	 * name=value text there.
	 */
	private static HashMap<String, String> TAG_NAMES = new HashMap<String, String>();

	private BlePbocManager(Context context) {
		super(MediaEngine.getInstance());
		// Keeps the application context rather than the caller's context, so the singleton does
		// not hold on to an activity.
		appContext = context.getApplicationContext();
		logTag = "BLEPBOCManager";
		TAG_NAMES.put("5A", "pan");
		TAG_NAMES.put("PIN", "pin");
		TAG_NAMES.put("DCD", "icc_data");
		TAG_NAMES.put("5F34", "card_seq_id");
		TAG_NAMES.put("AUTHID", "auth_id");
		TAG_NAMES.put("AMT", "order_amount");
		TAG_NAMES.put("CUR", "order_currency");
	}

	/**
	 * Returns the one shared instance; synchronized so that two first callers cannot each build
	 * one.
	 */
	public final static synchronized BlePbocManager getInstance(Context context) {
		if (instance == null) {
			instance = new BlePbocManager(context);
		}
		return instance;
	}

	@Override
	protected final Bundle initAppForTransaction(String activeKey, Bundle bundle) {
		// Result code starts from createResultBundle; each failing stage overwrites it, and a
		// later stage runs only if the one before returned a non-empty value.
		Bundle result = createResultBundle();
		// Submit time is a 14-digit local timestamp, stored under both the current and the
		// original submit-time keys before any card command runs.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		Date date = new Date(System.currentTimeMillis());
		String time = dateFormat.format(date);
		bundle.putString("SUBMIT_TIME", time);
		bundle.putString("ORI_SUBMIT_TIME", time);

		String gpoResult = execGpo(bundle);
		if (TextUtils.isEmpty(gpoResult)) {
			result.putString("action_resp_code", "20020");
			Logger.logErrorWithTag("BLETEST", "GPO失败");
		} else {
			// Reads the records listed in the GPO response; the value returned is the CDOL1 (tag
			// 8C) needed to build the GENERATE AC command.
			String cdol1 = readCardRecords(activeKey, gpoResult, bundle);
			if (TextUtils.isEmpty(cdol1)) {
				result.putString("action_resp_code", "20019");
				Logger.logErrorWithTag("BLETEST", "execCDOL1失败");
			} else {
				gpoResult = execGac1(cdol1, bundle);
				if (TextUtils.isEmpty(gpoResult)) {
					result.putString("action_resp_code", "20019");
					Logger.logErrorWithTag("BLETEST", "execGAC1失败");
				}
			}
		}
		return result;
	}

	/**
	 * Walks the Application File Locator from the GPO response, reads each listed record, copies
	 * the tags in TAGS into the bundle, and returns the stored 8C value (null if no record held
	 * it).
	 */
	private String readCardRecords(String activeKey, String gpoResult,
			Bundle bundle) {
		String cdol1 = "";
		String actCode = "";
		// Takes the four characters at positions 18 to 21 of activeKey as an institution code; it
		// only matters for the record-skipping rule below.
		if (activeKey != null && activeKey.length() > 22) {
			actCode = activeKey.substring(18, 22);
			Logger.logErrorWithTag("BLETEST", "机构代码为：" + actCode);
		}
		String[] TAGS = { "5A", "5F34", "9F1F", "57", "5F24", "9F10", "8C",
				"8D" };
		// GPO response template 80 holds the 2-byte application interchange profile followed by
		// the AFL, so the first 4 hex characters go to tag 82 and the rest is AFL.
		String AFL = ByteCodec.getTlvValue(gpoResult, "80");
		if (TextUtils.isEmpty(AFL)) {
			return cdol1;
		}
		bundle.putString("82", AFL.substring(0, 4));
		String aflEntries = AFL.substring(4);
		byte aflBytes[] = ByteCodec.hexToBytes(aflEntries);
		byte afl[] = new byte[4];
		// Each AFL entry is 4 bytes: SFI in the top five bits of byte 0, then first and last
		// record numbers.
		for (int i = 0; i < aflBytes.length; i = i + 4) {
			System.arraycopy(aflBytes, i, afl, 0, 4);
			int sfi = afl[0];
			// Clears the low three bits and sets bit 2 to form READ RECORD P2 (SFI shifted left 3,
			// OR 4); for example AFL byte 08 gives P2 0C.
			sfi = sfi & ~7;
			sfi = sfi | 4;
			String sfin = String.format("%02X", sfi);
			for (byte n = afl[1]; n <= afl[2]; n++) {
				String rec = String.format("%02X", n);
				// For that one institution code, records 01 and 05 with P2 1C are not read.
				if ("0309".equals(actCode)
						&& ((rec.toLowerCase().equals("01") && sfin
								.toLowerCase().equals("1c")) || (rec
								.toLowerCase().equals("05") && sfin
								.toLowerCase().equals("1c")))) {
					continue;
				} else {
					// READ RECORD command: CLA/INS 00B2, P1 record number, P2 from the SFI, and Le
					// 00.
					String readRecordCommand = "00B2" + rec + sfin;
					String record = sendApdu(
							readRecordCommand + "00");
					if (!TextUtils.isEmpty(record)) {
						for (String tag : TAGS) {
							String value = ByteCodec.getTlvValue(record, tag);
							if (!TextUtils.isEmpty(value)) {
								// A later record holding the same tag overwrites the value from an
								// earlier one.
								bundle.putString(tag, value);
								// PAN and track 2 values are masked in the log.
								Logger.logInfo(tag, "5A".equals(tag) || "57".equals(tag) ? "****" : value);
							}
						}
					}
				}
			}
		}
		// 获取IC卡序列号
		if (!TextUtils.isEmpty(bundle.getString("5F34"))) {
			// Card sequence number gets a leading zero, so a record value of 01 becomes 001 for
			// the request field.
			bundle.putString("5F34", "0" + bundle.getString("5F34"));
		}
		cdol1 = bundle.getString("8C");
		return cdol1;
	}

	/**
	 * Derives the request fields from the card tags: AN1 is the PAN and TD2 the track 2 data, each
	 * with trailing F padding nibbles removed, for example 1234567890123F becomes 1234567890123.
	 */
	@Override
	protected final void prepareTransactionData(Bundle bundle,
			boolean terminal, boolean amount) {
		// Expects 5A and 57 to already be in the bundle from readCardRecords; they are read
		// without a null check.
		String pan = bundle.getString("5A");
		while (pan.endsWith("F")) {
			pan = pan.substring(0, pan.length() - 1);
		}
		bundle.putString("AN1", pan);
		String track2 = bundle.getString("57");
		while (track2.endsWith("F")) {
			track2 = track2.substring(0, track2.length() - 1);
		}
		bundle.putString("TD2", track2);
		String expiryDate;
		if (terminal) {
			bundle.putString("TID", "00000001");
		}
		if (amount) {
			// Amount field copies the 12-digit 9F02 value set in startPbocLoad, with a fixed
			// currency code.
			bundle.putString("AMT", bundle.getString("9F02"));
			bundle.putString("CUR", "156");
		}
		// Expiry date 5F24 is used only when it is exactly 6 digits; ED keeps the first 4.
		if (!TextUtils.isEmpty(expiryDate = bundle.getString("5F24"))
				&& 6 == expiryDate.length()) {
			bundle.putString("ED", expiryDate.substring(0, 4));
		}
	}

	/**
	 * Performs the session key exchange with the server and returns "SUCCESS" or "FAIL"; on
	 * success the bundle holds SESSIONKEY, SESSIONID, AUTHID, ENCRYPTKEY and, if sent, MERID,
	 * which the MAC and encryption steps need later.
	 */
	private String exchangeSessionKey(Bundle bundle) {
		String result = "";
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("secret", UPTsmMessageFactory.retrieveInitializeKey());

		String msg = UPTsmMessageFactory.exchangeKeyBLEPay(
				DeviceInfo.getDeviceId(), Locale.getDefault().toString(),
				DeviceInfo.getAppVersionName(),
				DeviceInfo.getScreenResolution(), "android", Build.VERSION.SDK,
				Build.MODEL.replace(" ", ""), "99", "com.unionpay.tsm", "",
				DeviceInfo.getMacAddress());
		Logger.logInfo(logTag, "key exchange post:" + msg);
		// The request is encrypted with the initialize key sent in the header; the response is
		// decrypted the same way.
		String requestData = UPTsmMessageFactory.encryptRequest(msg, true);
		try {
			String response = (String) HttpRequestSender.sendMessage(
					UPTsmMessageFactory.getBLEECashTopUpUrl(), requestData,
					"POST", header, false);
			if (TextUtils.isEmpty(response)) {
				return "FAIL";
			}
			result = UPTsmMessageFactory.decryptResponse(response, true);
			Logger.logInfo(logTag, "key exchange response received");
			if (TextUtils.isEmpty(result)) {
				return "FAIL";
			}
			final JSONObject resultJson = new JSONObject(result);
			// getString and getJSONObject throw JSONException when a key is missing, which the
			// catch below turns into "FAIL"; entries stored before the failing field stay in the
			// bundle.
			String resp = resultJson.getString("resp");
			if (!"00".equals(resp)) {
				return "FAIL";
			} else {
				JSONObject params = resultJson.getJSONObject("params");
				String ssKey = params.getString("secret");
				Logger.logInfo("BLETEST", "sessionKey=****");
				if (TextUtils.isEmpty(ssKey)) {
					return "FAIL";
				}
				bundle.putString("SESSIONKEY", ssKey);
				String sid = params.getString("sid");
				Logger.logInfo("BLETEST", "sid=" + sid);
				if (TextUtils.isEmpty(sid)) {
					return "FAIL";
				}
				bundle.putString("SESSIONID", sid);
				String authId = "";
				String encryptKey = "";
				JSONObject encryptFactors = params
						.getJSONObject("advanced_encrypt_factor");
				authId = encryptFactors.getString("authId");
				Logger.logInfo("BLETEST", "authId=" + authId);
				if (TextUtils.isEmpty(authId)) {
					return "FAIL";
				} else {
					bundle.putString("AUTHID", authId);
				}
				encryptKey = encryptFactors.getString("encryptKey");
				Logger.logInfo("BLETEST", "encryptKey=****");
				if (TextUtils.isEmpty(encryptKey)) {
					return "FAIL";
				} else {
					bundle.putString("ENCRYPTKEY", encryptKey);
				}
				// merId is optional, so optString is used and an empty value keeps whatever MERID
				// the caller set.
				String merId = params.optString("merId");
				if (!TextUtils.isEmpty(merId)) {
					bundle.putString("MERID", merId);
				}
				// Passes the new session key to the message factory after all required fields have
				// been checked.
				UPTsmMessageFactory.refreshSessionKeyUPMP(ssKey);
			}
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
			return "FAIL";
		} catch (IOException e) {
			e.printStackTrace();
			return "FAIL";
		} catch (AuthException e) {
			e.printStackTrace();
			return "FAIL";
		} catch (JSONException e) {
			e.printStackTrace();
			return "FAIL";
		}
		return "SUCCESS";
	}

	/**
	 * Builds the MAC text as name=value pairs joined by '&' in the order of the chosen tag list,
	 * then hashes it with MD5, signs the hash with a native RSA private key and returns the text
	 * plus "&" and the signature.
	 */
	private static String buildMacAndSign(Bundle bundle,
			boolean generateMacWithUPCard) {
		String param_tags[] = null;

		// The true flag picks the notification tag list and false the load tag list; both lists
		// come from the base class.
		if (generateMacWithUPCard) {
			param_tags = notifyMacTags;
		} else {
			param_tags = loadMacTags;
		}
		StringBuilder macData = new StringBuilder();
		for (String item : param_tags) {
			String value = bundle.getString(item);
			if (!TextUtils.isEmpty(value)) {
				if (TAG_NAMES.containsKey(item)) {
					macData.append(TAG_NAMES.get(item) + "=" + value);
				}
				// A separator follows each non-empty value unless that item is the last tag in the
				// list, so an empty last value can leave a trailing '&' before trim.
				if (!item.equals(param_tags[param_tags.length - 1])) {
					macData.append("&");
				}
			}
		}
		Logger.logErrorWithTag("BLETEST", "mac的组成：****");
		String macString = macData.toString().trim();
		String md5Mac = ByteCodec.md5(macString);
		Logger.logInfo("BLETEST", "md5Mac=" + md5Mac);
		String signature = UPTsmMessageFactory.rsaPrivateEncryptWithKeyInJNI(md5Mac);
		Logger.logInfo("BLETEST", "signature=" + signature);
		// The signature is stored as SIGN in the bundle, overwriting the signer value passed into
		// startPbocLoad.
		bundle.putString("SIGN", signature);
		macString = macString
				+ "&"
				+ signature;
		return macString;

	}

	/**
	 * Derives a triple-DES key from the ENCRYPTKEY and SESSIONKEY entries set by
	 * exchangeSessionKey and encrypts data with it, returning the hex ciphertext.
	 */
	private static String encryptToBundle(String data, Bundle bundle, String dataKey,
			Boolean genMacFlag) {
		String encrypData = "";
		String cardkey = bundle.getString("SESSIONKEY");
		String authId = bundle.getString("ENCRYPTKEY");
		byte[] encryptKey = ByteCodec.deriveKey(authId, cardkey);
		encrypData = UPTsmMessageFactory.tripleDESEncrypt(data, ByteCodec.bytesToHex(encryptKey));
		// The ciphertext is stored under dataKey only when it is non-empty and genMacFlag is true;
		// it is returned in both cases.
		if (TextUtils.isEmpty(encrypData) || !genMacFlag) {
			return encrypData;
		} else {
			bundle.putString(dataKey, encrypData);
			return encrypData;
		}
	}

	/**
	 * Reads record 1 with P2 0C and splits its track 2 data (tag 57) at the 'D' separator: the
	 * part before it is the PAN, and the next four characters are the valid date.
	 */
	private UPCardInfo readCardInfo() {
		UPCardInfo cardinfo = new UPCardInfo();
		String task = "00B2010C00";
		String trading = sendApdu(task);
		if (!TextUtils.isEmpty(trading)) {
			String logInfo = ByteCodec.getTlvValue(trading, "57");
			if (!TextUtils.isEmpty(logInfo)) {
				// Assumes the separator is present; indexOf returns -1 otherwise and substring
				// then throws.
				int index = logInfo.indexOf("D");
				String pan = logInfo.substring(0, index);
				Logger.logInfo("BLETEST", "获取到的账号为：****");
				cardinfo.setPan(pan);
				String validDate = logInfo.substring(index + 1, index + 5);
				Logger.logInfo("BLETEST", "获取到的有效期为：" + validDate);
				cardinfo.setValidDate(validDate);
				try {
					// Balance and CVN2 reads have their own try blocks, so a failure in either
					// still returns the PAN and date already set.
					String balance = readBalance(false);
					Logger.logInfo("BLETEST", "获取到的余额为：" + balance);
					if (!TextUtils.isEmpty(balance)) {
						cardinfo.setSrcBalance(balance);

						// The raw balance is kept as the source value and is also formatted with a
						// 0.01 factor, so a value of 1500 shows as 15.00 units.
						cardinfo.setBalance(UPTsmUtils.getFormatCurrency(
								balance, 0.01f));
					} else {
						cardinfo.setBalance("");
					}
				} catch (Exception e) {
					Logger.logErrorWithTag("BLETEST", "获取余额失败");
				}
				try {
					String cvn2 = readCvn2();
					Logger.logErrorWithTag("BLETEST", "获取到的cvn2为：****");
					if (cvn2 != null && !cvn2.equals("")) {
						cardinfo.setCVN2(cvn2);
					}
				} catch (Exception e) {
					Logger.logErrorWithTag("BLETEST", "获取cvn2失败");
				}
			}
		}
		return cardinfo;
	}

	/**
	 * Runs one complete load; the returned bundle carries action_resp_code, "00" on success, and
	 * need_advice, which says whether the notification was sent.
	 */
	@Override
	public final synchronized Bundle startPbocLoad(String activeKey, String amount,
			String pin, String merchantId, String signer, String spId) {
		Logger.logInfo("BLETEST", "mBLETest startPBOCLoad");
		Logger.logErrorWithTag("BLETEST", "刚刚进入圈存流程");
		Bundle outdata = createBundle();
		outdata.putString("action_resp_code", "00");
		// Amount is parsed as a long, so non-numeric input throws here, and it is formatted
		// against a 12-digit zero pattern to give the 9F02 value.
		String money = ByteCodec.formatNumber(Long.parseLong(amount),
				"000000000000");
		outdata.putString("9F02", money);
		outdata.putString("PIN", pin);
		outdata.putString("MERID", merchantId);
		outdata.putString("SIGN", signer);
		if (!TextUtils.isEmpty(spId)) {
			outdata.putString("SPID", spId);
		}
		Bundle respData;
		String session = exchangeSessionKey(outdata);
		if (session.equals("FAIL")) {
			Logger.logErrorWithTag("BLETEST", "秘钥交换失败");
			respData = new Bundle();
			respData.putString("action_resp_code", "20001");
		} else {
			Logger.logErrorWithTag("BLETEST", "秘钥交换结束");
			// initAppForTransaction fills outdata with card tags and returns its own result
			// bundle, which becomes the response.
			respData = initAppForTransaction(activeKey, outdata);
			Logger.logInfo("BLETEST", "initAppforTransaction执行完毕");
			// 终止流程为false，表示不上送advice
			respData.putBoolean("need_advice", false);
			if ("00".equals(respData.getString("action_resp_code"))) {
				Logger.logErrorWithTag("BLETEST", "PrepareForLoad之前");
				Logger.logErrorWithTag("BLETEST", "execEncryptPINWithoutUPCard之前");
				String pinNative = outdata.getString("PIN");
				Logger.logInfo("BLETEST", "********");
				// Needs 5A from the card records, so it must run after initAppForTransaction.
				String encrypPin = UPTsmMessageFactory.pinEncryptInJNI(pinNative, outdata.getString("5A"));
				outdata.putString("PIN", encrypPin);
				Logger.logInfo("BLETEST", "encrypPin=" + encrypPin);
				String result;
				if (TextUtils.isEmpty(encrypPin)) {
					result = "20019";
				} else {
					Logger.logErrorWithTag("BLETEST", "execPrepareEncryptData之前");
					prepareTransactionData(
							outdata, true, true);
					Logger.logErrorWithTag("BLETEST", "initDCData之前");
					initDcData(outdata, false);
					// All five fields go into the MAC and load request; if any is missing the load
					// stops with 20023.
					if (TextUtils.isEmpty(outdata.getString("TID"))
							|| TextUtils.isEmpty(outdata.getString("AMT"))
							|| TextUtils.isEmpty(outdata.getString("CUR"))
							|| TextUtils.isEmpty(outdata.getString("AN1")) || TextUtils.isEmpty(outdata.getString("5F34"))) {
						result = "20023";
						Logger.logErrorWithTag("BLETEST", "圈存数据不完全");
					} else {
						Logger.logErrorWithTag("BLETEST", "execCalculateMacWithoutUPCard之前");
						String macData = buildMacAndSign(outdata, false);
						Logger.logInfo("BLETEST", "mac=****");
						Logger.logErrorWithTag("BLETEST", "execEncryptWithOutUPCard之前");
						String encryptedMac = encryptToBundle(macData, outdata,
								"ENCRYPT_KEY_FIELD", GEN_MAC_PARAM);
						Logger.logInfo("BLETEST", "encryptmac=" + encryptedMac);
						Logger.logErrorWithTag("BLETEST", "PrepareForLoad结束之前");
						if (TextUtils.isEmpty(encryptedMac)) {
							result = "20019";
						} else {
							// execLoad's code decides the outcome; any value other than "00" is
							// copied to the response together with outdata's MSG text.
							result = execLoad(outdata, true);
						}
					}

				}
				Logger.logErrorWithTag("BLETEST", "PrepareForLoad之后");
				if (!"00".equals(result)) {
					respData.putString("action_resp_code", result);
					respData.putString("action_resp_message", outdata.getString("MSG"));

				} else {
					// 终止流程为true，表示上送advice
					Logger.logInfo("BLETST", "load已经成功");
					respData.putBoolean("need_advice", true);
					// 获取圈存之后的arpc
					String arpcValue = outdata.getString("91");
					Logger.logInfo("BLETST", "==========arpc的值为：" + arpcValue);
					if (!TextUtils.isEmpty(arpcValue)) {
						// When the issuer response (tag 91) is longer than 4 hex characters, its
						// last 4 become the response code 8A; for example ...3030 gives 8A = 3030.
						if (arpcValue.length() > 4) {
							outdata.putString(
									"8A",
									arpcValue.substring(arpcValue.length() - 4,
											arpcValue.length()));
						}
						// Fixed-header command carrying the whole issuer response data to the
						// card.
						String arpc = "008200000A" + arpcValue;
						String arpcResult = sendApdu(arpc);
						Logger.logInfo("BLETEST", "arpc result="
								+ arpcResult);
					}

					// Second GENERATE AC is built from CDOL2 (tag 8D) read earlier from the card
					// records.
					String resultIssueScript = execGac2(
							outdata.getString("8D"), outdata);
					boolean issuesuccess = false;
					if (TextUtils.isEmpty(resultIssueScript)) {
						issuesuccess = false;
						respData.putString("action_resp_code", "20022");
					} else {
						// Sends the issuer script held in tag 86 and records through
						// saveScriptResult whether the card returned anything.
						String result8A = sendApdu(outdata.getString("86"));
						if (TextUtils.isEmpty(result8A)) {
							respData.putString("action_resp_code", "20022");
							saveScriptResult(issuesuccess, outdata);
						} else {
							issuesuccess = true;
							saveScriptResult(issuesuccess, outdata);
						}
					}
				}
			}
			Logger.logErrorWithTag("BLETEST", "load进行结束");
			// The notification runs only after a successful load, even if the later script steps
			// failed, and it reuses the same key material with the notification tag list.
			if (respData.getBoolean("need_advice")) {
				initDcData(
						outdata, true);
				String dataToEncrypt = buildMacAndSign(outdata, true);
				String encrypted = encryptToBundle(dataToEncrypt, outdata,
						"ENCRYPT_KEY_FIELD", GEN_MAC_PARAM);
				if (!TextUtils.isEmpty(encrypted)) {
					execLoadNotify(outdata, true);
				}
			}
			Logger.logErrorWithTag("BLETEST", "loadnotify进行结束");
		}
		return respData;
	}

	@Override
	public final synchronized Bundle setDefaultCard(String abstractFlag) {
		Bundle result = execSetDefaultCard(abstractFlag);
		mediaEngine.close();
		return result;
	}

	@Override
	protected final Bundle execSetDefaultCard(String abstractFlag) {
		Bundle outData = createResultBundle();
		if (TextUtils.isEmpty(openChannel())) {
			outData.putString("action_resp_code", "20019");
		} else {
			String de = "80F00101"
					+ String.format("%02X", 2 + abstractFlag.length() / 2)
					+ "4F"
					+ String.format("%02X", abstractFlag.length() / 2)
					+ abstractFlag + "00";
			String result = sendApdu(de);
			// Any status other than 9000 is returned as the response code itself.
			if (!"9000".equals(result)) {
				outData.putString("action_resp_code", result);
				outData.putString("errorDesc", "设置默认卡失败");
			}
		}
		return outData;
	}

	@Override
	public final synchronized UPCardInfo getCardInfo(String pin) {
		UPCardInfo cardinfo = readCardInfo();
		return cardinfo;
	}

	@Override
	public final synchronized UPCardTransRecord[] getTransRecords(String abstractFlag) {
		ArrayList<UPCardTransRecord> transRecords = new ArrayList<UPCardTransRecord>();

		// Fetches the log format (tag 9F4F) first, because it gives the tag order and lengths
		// needed to decode each log record.
		String command = "80CA9F4F00";
		String response = sendApdu(command);
		if (TextUtils.isEmpty(response)) {
			return transRecords
					.toArray(new UPCardTransRecord[transRecords.size()]);
		}
		HashMap<String, Integer> readSucTLV = parseTagLengths(response);
		String tlvData = ByteCodec.getTlvValue(response, "9F4F");
		List<String> logformats = parseLogFormat(tlvData);

		// Reads up to ten log records; an empty response skips that record, so fewer than ten
		// entries can come back.
		for (int i = 1; i <= 10; i++) {
			String recCommand = "00B2" + String.format("%02X", i) + "5C00";
			String record = sendApdu(recCommand);

			if (!TextUtils.isEmpty(record)) {
				HashMap<String, String> res = parseLogRecord(
						readSucTLV, logformats, record);
				UPCardTransRecord transRecord = new UPCardTransRecord();
				Logger.logInfo("BLETEST", "获取到的商户名称：" + res.get("9F4E"));
				transRecord.setAsciiMerchantName(res.get("9F4E"));
				Logger.logInfo("BLETEST", "获取到的交易金额：" + res.get("9F02"));
				transRecord.setTransAmount(res.get("9F02"));
				Logger.logInfo("BLETEST", "获取到的交易类型：" + res.get("9C"));
				transRecord.setTransType(res.get("9C"));
				Logger.logInfo("BLETEST", "获取到的交易日期："
						+ res.get("9A") + res.get("9F21"));
				// Transaction time is the date tag 9A joined with the time tag 9F21.
				transRecord.setTransTime(res.get("9A") + res.get("9F21"));
				transRecords.add(transRecord);
			}
		}
		return transRecords
				.toArray(new UPCardTransRecord[transRecords.size()]);

	}

	@Override
	public final synchronized String getDefaultAppId(final String signer) {
		String qpbocFlag = "";
		if (TextUtils.isEmpty(openChannel())) {
			mediaEngine.close();
			return qpbocFlag;
		}
		String result = sendApdu("80F24000024F00");
		Logger.logInfo("BLETEST", "****************获取默认卡指令执行结果为"
				+ result);
		if (!TextUtils.isEmpty(result) && result.length() > 4) {
			// Splits the status response at each 61 template header followed by tag 4F, so each
			// piece starts with the AID length byte followed by the AID.
			String[] divList = result.split("61[a-fA-F0-9]{2,4}4F");
			boolean getAid = false;
			for (String app : divList) {
				Logger.logInfo("BLETEST", "****************app" + app);
				if (!TextUtils.isEmpty(app)
						&& app.matches("[a-fA-F0-9]{2}A0000003330101[a-zA-Z0-9]*")) {
					int indexOfTag = app.indexOf("9F70");
					if (indexOfTag >= 0 && indexOfTag <= app.length()) {
						String priTag = app.substring(indexOfTag);
						String qpFlag = ByteCodec.getTlvValue(priTag, "9F70");
						Logger.logInfo("BLETEST", "****************result"
								+ qpFlag);
						if (!"".equals(qpFlag) && qpFlag.matches("[a-fA-F0-9]{2}01")) {
							// Skips the 2-character length byte and keeps everything up to the
							// 9F70 tag as the AID.
							qpbocFlag = app.substring(2, indexOfTag);
							getAid = true;
							Logger.logInfo("BLETEST", "****************defaultAppId" + qpbocFlag);
							break;
						}
					}
				}
			}
			if (!getAid) {
				// If the first reply had no match, this follow-up command is sent again until a
				// match appears or a reply is empty or at most 4 characters long.
				String CARD_APP_COMMAND = "80F24001024F00";
				do {
					Logger.logInfo("BLETEST", "***************" + CARD_APP_COMMAND);
					result = sendApdu(CARD_APP_COMMAND);
					if (!TextUtils.isEmpty(result) && result.length() > 4) {
						divList = result.split("61[a-fA-F0-9]{2,4}4F");
						for (String app : divList) {
							Logger.logInfo("BLETEST", "****************app" + app);
							if (!TextUtils.isEmpty(app)
									&& app.matches("[a-fA-F0-9]{2}A0000003330101[a-zA-Z0-9]*")) {
								int indexOfTag = app.indexOf("9F70");
								if (indexOfTag >= 0 && indexOfTag <= app.length()) {
									String priTag = app.substring(indexOfTag);
									String qpFlag = ByteCodec.getTlvValue(priTag, "9F70");
									Logger.logInfo("BLETEST", "****************result" + qpFlag);
									if (!"".equals(qpFlag) && qpFlag.matches("[a-fA-F0-9]{2}01")) {
										qpbocFlag = app.substring(2, indexOfTag);
										Logger.logInfo("BLETEST", "****************defaultAappId" + qpbocFlag);
										getAid = true;
										break;
									}
								}
							}
						}
					} else {
						qpbocFlag = "";
						break;
					}
				} while (!getAid);
			}
		}
		mediaEngine.close();
		return qpbocFlag;
	}

	@Override
	public final synchronized String getBalance(String signer,
			boolean apdu) {
		return readBalance(apdu);
	}

	@Override
	public final synchronized String getSeId(String objTag) {
		Logger.logInfo("BLETEST", "进入selectSSD函数");
		String selectssd = selectSsd();
		Logger.logInfo("BLETEST", "selectSSD()的返回结果：" + selectssd);
		Logger.logDebugWithTag("apdu", "selectssd resp" + selectssd);
		if (TextUtils.isEmpty(selectssd)) {
			return "";
		}
		String readFileFormat = "80CA" + "00" + objTag + "00";
		Logger.logInfo("BLETEST", "readFileFormat=" + readFileFormat);
		String readResp = sendApdu(readFileFormat);
		Logger.logInfo("BLETEST", "readResp:" + readResp);
		String seID = ByteCodec.getTlvValue(readResp, objTag);
		Logger.logInfo("BLETEST", "seID=" + seID);
		// Any other length leaves the seId field unchanged, so the value returned is then the one
		// from an earlier call.
		if (32 == seID.length()) {
			seId = seID;
		}
		mediaEngine.close();
		return seId;
	}

}
