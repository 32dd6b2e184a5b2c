/*
 * Message builders of UPTsmMessageFactory: each native returns a JSON object whose keys are the
 * native's declared parameter names, in order.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "uptsm.h"

struct buffer {
	char *data;
	size_t length;
	size_t capacity;
};

static void append(struct buffer *b, const char *text, size_t n)
{
	if (b->length + n + 1 > b->capacity) {
		b->capacity = (b->length + n + 1) * 2;
		b->data = realloc(b->data, b->capacity);
	}
	memcpy(b->data + b->length, text, n);
	b->length += n;
	b->data[b->length] = '\0';
}

static void append_text(struct buffer *b, const char *text)
{
	append(b, text, strlen(text));
}

static void append_string(JNIEnv *env, struct buffer *b, jstring value)
{
	const char *chars;
	const unsigned char *p;
	char escaped[8];

	if (value == NULL) {
		append_text(b, "null");
		return;
	}
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	append_text(b, "\"");
	for (p = (const unsigned char *) chars; *p; p++) {
		if (*p == '"' || *p == '\\') {
			escaped[0] = '\\';
			escaped[1] = (char) *p;
			append(b, escaped, 2);
		} else if (*p < 0x20) {
			snprintf(escaped, sizeof(escaped), "\\u%04x", *p);
			append_text(b, escaped);
		} else {
			append(b, (const char *) p, 1);
		}
	}
	append_text(b, "\"");
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

jstring build_message(JNIEnv *env, const char *spec, ...)
{
	struct buffer b = { NULL, 0, 0 };
	const char *p = spec;
	char number[16];
	va_list args;
	jstring result;

	va_start(args, spec);
	append_text(&b, "{");
	while (*p) {
		char kind = (*p == '#' || *p == '[') ? *p++ : 's';
		size_t n = strcspn(p, " ");

		if (b.length > 1) {
			append_text(&b, ",");
		}
		append_text(&b, "\"");
		append(&b, p, n);
		append_text(&b, "\":");
		if (kind == '#') {
			snprintf(number, sizeof(number), "%d", va_arg(args, jint));
			append_text(&b, number);
		} else if (kind == '[') {
			jobjectArray array = va_arg(args, jobjectArray);
			jsize i, count;

			if (array == NULL) {
				append_text(&b, "null");
			} else {
				count = (*env)->GetArrayLength(env, array);
				append_text(&b, "[");
				for (i = 0; i < count; i++) {
					jstring item = (*env)->GetObjectArrayElement(env, array, i);

					append_text(&b, i > 0 ? "," : "");
					append_string(env, &b, item);
					(*env)->DeleteLocalRef(env, item);
				}
				append_text(&b, "]");
			}
		} else {
			append_string(env, &b, va_arg(args, jstring));
		}
		p += n;
		while (*p == ' ') {
			p++;
		}
	}
	append_text(&b, "}");
	va_end(args);
	result = (*env)->NewStringUTF(env, b.data);
	free(b.data);
	return result;
}

JNIEXPORT jstring JNICALL FN(applyListMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring CPLCData)
{
	return build_message(env,
			"userID CPLCData",
			userID, CPLCData);
}

JNIEXPORT jstring JNICALL FN(infoCompareMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring deviceType, jstring seInfo, jstring deviceID, jstring deviceModel,
		jstring osType, jstring osVersion, jstring basebandVersion, jstring seid,
		jstring appletAID, jstring version)
{
	return build_message(env,
			"userID deviceType seInfo deviceID deviceModel osType osVersion "
			"basebandVersion seid appletAID version",
			userID, deviceType, seInfo, deviceID, deviceModel, osType,
			osVersion, basebandVersion, seid, appletAID, version);
}

JNIEXPORT jstring JNICALL FN(tsmDeviceListMessage)(JNIEnv *env, jclass cls, jstring userID)
{
	return build_message(env,
			"userID",
			userID);
}

JNIEXPORT jstring JNICALL FN(addonInit)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring caller, jstring deviceType, jstring seInfo,
		jstring deviceID, jstring osType, jstring osVersion, jstring callBack,
		jstring seid2, jstring deviceIDDecrypt, jstring clientVersion)
{
	return build_message(env,
			"userID seid caller deviceType seInfo deviceID osType osVersion callBack "
			"seid2 deviceIDDecrypt clientVersion",
			userID, seid, caller, deviceType, seInfo, deviceID, osType,
			osVersion, callBack, seid2, deviceIDDecrypt, clientVersion);
}

JNIEXPORT jstring JNICALL FN(addonInfoCompareMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring deviceType, jstring seInfo, jstring deviceID,
		jstring deviceModel, jstring osType, jstring osVersion,
		jstring basebandVersion, jstring seid, jstring appletAID, jstring version,
		jstring extraInfo, jstring batchNo)
{
	return build_message(env,
			"userID deviceType seInfo deviceID deviceModel osType osVersion "
			"basebandVersion seid appletAID version extraInfo batchNo",
			userID, deviceType, seInfo, deviceID, deviceModel, osType,
			osVersion, basebandVersion, seid, appletAID, version, extraInfo,
			batchNo);
}

JNIEXPORT jstring JNICALL FN(addonSeAppListMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring seappStatus, jstring seappID)
{
	return build_message(env,
			"userID seid seappStatus seappID",
			userID, seid, seappStatus, seappID);
}

JNIEXPORT jstring JNICALL FN(addonTransElementsMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring srcAid, jstring dstAid, jstring channelId,
		jstring transType, jstring params)
{
	return build_message(env,
			"userID srcAid dstAid channelId transType params",
			userID, srcAid, dstAid, channelId, transType, params);
}

JNIEXPORT jstring JNICALL FN(addonAppDownloadFirst)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring sof7816Version, jstring seid,
		jstring clientVersion)
{
	return build_message(env,
			"userID appletAid sof7816Version seid clientVersion",
			userID, appletAid, sof7816Version, seid, clientVersion);
}

JNIEXPORT jstring JNICALL FN(addonAppDeleteFirst)(JNIEnv *env, jclass cls, jstring userID,
		jstring osType, jstring appletAid, jstring lastStep, jstring seid,
		jstring clientVersion, jstring clientAidList, jstring stksiteAid,
		jstring signInfo, jstring state, jstring cardNo, jstring amount,
		jstring balance, jstring bsbNumber, jstring ptruserid, jint errCode)
{
	return build_message(env,
			"userID osType appletAid lastStep seid clientVersion clientAidList "
			"stksiteAid signInfo state cardNo amount balance bsbNumber ptruserid "
			"#errCode",
			userID, osType, appletAid, lastStep, seid, clientVersion,
			clientAidList, stksiteAid, signInfo, state, cardNo, amount, balance,
			bsbNumber, ptruserid, errCode);
}

JNIEXPORT jstring JNICALL FN(addonUnitAppDownload)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring appletAID, jstring sourceAppAid,
		jstring clientVersion, jstring cardNo)
{
	return build_message(env,
			"userID seid appletAID sourceAppAid clientVersion cardNo",
			userID, seid, appletAID, sourceAppAid, clientVersion, cardNo);
}

JNIEXPORT jstring JNICALL FN(addonUniteAppDownloadApply)(JNIEnv *env, jclass cls,
		jstring userID, jstring seid, jstring aid, jstring coCode,
		jstring clientVersion, jstring cbCode, jstring channelId, jstring mpanId,
		jstring chnlPro, jint errCode, jstring deviceModel, jstring sdkVersion,
		jstring userId, jstring phoneId2, jstring phoneModel, jstring osVersion,
		jstring androidVersion, jstring macAddr, jstring imei)
{
	return build_message(env,
			"userID seid aid coCode clientVersion cbCode channelId mpanId chnlPro "
			"#errCode deviceModel sdkVersion userId phoneId2 phoneModel osVersion "
			"androidVersion macAddr imei",
			userID, seid, aid, coCode, clientVersion, cbCode, channelId, mpanId,
			chnlPro, errCode, deviceModel, sdkVersion, userId, phoneId2,
			phoneModel, osVersion, androidVersion, macAddr, imei);
}

JNIEXPORT jstring JNICALL FN(addonGetAppDetail)(JNIEnv *env, jclass cls, jstring userID,
		jstring objectType, jstring appId, jstring phoneModel, jstring cardBin)
{
	return build_message(env,
			"userID objectType appId phoneModel cardBin",
			userID, objectType, appId, phoneModel, cardBin);
}

JNIEXPORT jstring JNICALL FN(addonGetAppList)(JNIEnv *env, jclass cls, jstring userID,
		jstring appType, jstring cardBin)
{
	return build_message(env,
			"userID appType cardBin",
			userID, appType, cardBin);
}

JNIEXPORT jstring JNICALL FN(addonAppDataUpdateFirst)(JNIEnv *env, jclass cls,
		jstring userID, jstring appletAid, jstring clientVersion, jstring seid,
		jstring state)
{
	return build_message(env,
			"userID appletAid clientVersion seid state",
			userID, appletAid, clientVersion, seid, state);
}

JNIEXPORT jstring JNICALL FN(addonUniteAppDelete)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring aid, jstring clientType, jstring clientVersion,
		jstring userAppId, jstring phoneId)
{
	return build_message(env,
			"userID seid aid clientType clientVersion userAppId phoneId",
			userID, seid, aid, clientType, clientVersion, userAppId, phoneId);
}

JNIEXPORT jstring JNICALL FN(addonApplyListMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring appIDs, jstring cplc)
{
	return build_message(env,
			"userID appIDs cplc",
			userID, appIDs, cplc);
}

JNIEXPORT jstring JNICALL FN(addonHideAppApply)(JNIEnv *env, jclass cls, jstring userID,
		jint errCode, jstring aids)
{
	return build_message(env,
			"userID #errCode aids",
			userID, errCode, aids);
}

JNIEXPORT jstring JNICALL FN(addonAppDownloadApply)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring aid, jstring amount, jstring appIdList,
		jstring phoneId, jstring cardBin, jstring channelId, jstring clientType,
		jstring clientVersion, jstring seType, jstring iccid, jstring holdId,
		jstring imsi, jstring ptruserid, jstring orderId, jstring mpanId,
		jint errCode)
{
	return build_message(env,
			"userID seid aid amount appIdList phoneId cardBin channelId clientType "
			"clientVersion seType iccid holdId imsi ptruserid orderId mpanId #errCode",
			userID, seid, aid, amount, appIdList, phoneId, cardBin, channelId,
			clientType, clientVersion, seType, iccid, holdId, imsi, ptruserid,
			orderId, mpanId, errCode);
}

JNIEXPORT jstring JNICALL FN(addonGetAssociatedApp)(JNIEnv *env, jclass cls, jstring userID,
		jstring srcAppAid, jstring dstAppAid, jstring phoneType)
{
	return build_message(env,
			"userID srcAppAid dstAppAid phoneType",
			userID, srcAppAid, dstAppAid, phoneType);
}

JNIEXPORT jstring JNICALL FN(addonExecuteCmdMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring cmdID, jstring phoneType, jstring cplc)
{
	return build_message(env,
			"userID cmdID phoneType cplc",
			userID, cmdID, phoneType, cplc);
}

JNIEXPORT jstring JNICALL FN(hideAppApply)(JNIEnv *env, jclass cls, jstring userID,
		jint errCode)
{
	return build_message(env,
			"userID #errCode",
			userID, errCode);
}

JNIEXPORT jstring JNICALL FN(getActiveCode)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring phoneNumber, jstring referCode,
		jstring sourceAppletAid, jstring sourcePrivData, jstring appVersion)
{
	return build_message(env,
			"userID appletAid phoneNumber referCode sourceAppletAid sourcePrivData "
			"appVersion",
			userID, appletAid, phoneNumber, referCode, sourceAppletAid,
			sourcePrivData, appVersion);
}

JNIEXPORT jstring JNICALL FN(getAddonPhoneAuthCode)(JNIEnv *env, jclass cls, jstring userID,
		jstring orgCode, jstring appID, jstring seType, jstring operModel,
		jstring phoneNo, jstring cardBin)
{
	return build_message(env,
			"userID orgCode appID seType operModel phoneNo cardBin",
			userID, orgCode, appID, seType, operModel, phoneNo, cardBin);
}

JNIEXPORT jstring JNICALL FN(getPhoneAuthCode)(JNIEnv *env, jclass cls, jstring userID,
		jstring orgCode, jstring appID, jstring seType, jstring operModel,
		jstring phoneNo)
{
	return build_message(env,
			"userID orgCode appID seType operModel phoneNo",
			userID, orgCode, appID, seType, operModel, phoneNo);
}

JNIEXPORT jstring JNICALL FN(transElementsMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring aid, jstring channelID, jstring transType, jstring param)
{
	return build_message(env,
			"userID aid channelID transType param",
			userID, aid, channelID, transType, param);
}

JNIEXPORT jstring JNICALL FN(seAppListMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring appAidList)
{
	return build_message(env,
			"userID appAidList",
			userID, appAidList);
}

JNIEXPORT jstring JNICALL FN(getBankAgreement)(JNIEnv *env, jclass cls, jstring userID,
		jstring bankId, jstring appID, jstring seid)
{
	return build_message(env,
			"userID bankId appID seid",
			userID, bankId, appID, seid);
}

JNIEXPORT jstring JNICALL FN(seAppInfoMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring state, jstring seid, jstring appAid)
{
	return build_message(env,
			"userID state seid appAid",
			userID, state, seid, appAid);
}

JNIEXPORT jstring JNICALL FN(accountInfoInquiryMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring seid, jstring operModel, jstring cardNo,
		jstring appID)
{
	return build_message(env,
			"userID seid operModel cardNo appID",
			userID, seid, operModel, cardNo, appID);
}

JNIEXPORT jstring JNICALL FN(addonAccountInfoInquiryMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring seid, jstring operModel, jstring cardNo,
		jstring appID, jstring recordType)
{
	return build_message(env,
			"userID seid operModel cardNo appID recordType",
			userID, seid, operModel, cardNo, appID, recordType);
}

JNIEXPORT jstring JNICALL FN(infoInquiryMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring appID, jstring operModel)
{
	return build_message(env,
			"userID seid appID operModel",
			userID, seid, appID, operModel);
}

JNIEXPORT jstring JNICALL FN(bleKeyExchange)(JNIEnv *env, jclass cls, jstring userID,
		jstring flag, jstring deviceId, jstring SESessionKey)
{
	return build_message(env,
			"userID flag deviceId SESessionKey",
			userID, flag, deviceId, SESessionKey);
}

JNIEXPORT jstring JNICALL FN(deleteFirstMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring sof7816Version, jstring lastStep, jstring seid,
		jstring signInfo, jstring appState, jstring cardNo, jstring amount,
		jstring balance, jstring bsbNumber, jstring ptrUserId, jstring sourceAppId,
		jstring clientVersion, jint errCode)
{
	return build_message(env,
			"userID appletAid sof7816Version lastStep seid signInfo appState cardNo "
			"amount balance bsbNumber ptrUserId sourceAppId clientVersion #errCode",
			userID, appletAid, sof7816Version, lastStep, seid, signInfo,
			appState, cardNo, amount, balance, bsbNumber, ptrUserId,
			sourceAppId, clientVersion, errCode);
}

JNIEXPORT jstring JNICALL FN(downloadApplyMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring amount, jstring holdAmount, jstring cardBin,
		jstring bankId, jstring businessNo, jstring phoneModel, jstring controlId,
		jstring userAppId, jstring phoneId, jstring iccid, jstring imsi,
		jstring clientVersion, jstring sourceAppId, jstring mpanID, jint errCode)
{
	return build_message(env,
			"userID appletAid amount holdAmount cardBin bankId businessNo phoneModel "
			"controlId userAppId phoneId iccid imsi clientVersion sourceAppId mpanID "
			"#errCode",
			userID, appletAid, amount, holdAmount, cardBin, bankId, businessNo,
			phoneModel, controlId, userAppId, phoneId, iccid, imsi,
			clientVersion, sourceAppId, mpanID, errCode);
}

JNIEXPORT jstring JNICALL FN(apduTask)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring appAid, jstring operModel, jobjectArray apduList,
		jstring payloadFlag)
{
	return build_message(env,
			"userID seid appAid operModel [apduList payloadFlag",
			userID, seid, appAid, operModel, apduList, payloadFlag);
}

JNIEXPORT jstring JNICALL FN(appListByCategoryMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring category, jint errCode)
{
	return build_message(env,
			"userID category #errCode",
			userID, category, errCode);
}

JNIEXPORT jstring JNICALL FN(appDataUpdateFirst)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring sof7816Version, jstring clientVersion)
{
	return build_message(env,
			"userID appletAid sof7816Version clientVersion",
			userID, appletAid, sof7816Version, clientVersion);
}

JNIEXPORT jstring JNICALL FN(appDownloadFirst)(JNIEnv *env, jclass cls, jstring userID,
		jstring appletAid, jstring sof7816Version, jstring clientVersion)
{
	return build_message(env,
			"userID appletAid sof7816Version clientVersion",
			userID, appletAid, sof7816Version, clientVersion);
}

JNIEXPORT jstring JNICALL FN(checkBinCode)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring phoneModel, jstring coCode, jstring cbCode,
		jstring clientVersion, jstring idType)
{
	return build_message(env,
			"userID seid phoneModel coCode cbCode clientVersion idType",
			userID, seid, phoneModel, coCode, cbCode, clientVersion, idType);
}

JNIEXPORT jstring JNICALL FN(deviceModelCheckMessage)(JNIEnv *env, jclass cls,
		jstring userID, jstring deviceType, jstring seInfo, jstring deviceID,
		jstring deviceModel, jstring osType, jstring osVersion,
		jstring basebandVersion, jstring clientVersion)
{
	return build_message(env,
			"userID deviceType seInfo deviceID deviceModel osType osVersion "
			"basebandVersion clientVersion",
			userID, deviceType, seInfo, deviceID, deviceModel, osType,
			osVersion, basebandVersion, clientVersion);
}

JNIEXPORT jstring JNICALL FN(getSupportedCardTypeList)(JNIEnv *env, jclass cls,
		jstring userID, jstring seid, jstring appType, jstring phoneModel,
		jstring cardBin)
{
	return build_message(env,
			"userID seid appType phoneModel cardBin",
			userID, seid, appType, phoneModel, cardBin);
}

JNIEXPORT jstring JNICALL FN(uniteApplyListMessage)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring appIdList, jstring phoneModel, jstring clientVersion)
{
	return build_message(env,
			"userID seid appIdList phoneModel clientVersion",
			userID, seid, appIdList, phoneModel, clientVersion);
}

JNIEXPORT jstring JNICALL FN(uniteCardActive)(JNIEnv *env, jclass cls, jstring userID,
		jstring seid, jstring aid, jstring coCode, jstring cbCode,
		jstring activeCode, jstring clientVersion)
{
	return build_message(env,
			"userID seid aid coCode cbCode activeCode clientVersion",
			userID, seid, aid, coCode, cbCode, activeCode, clientVersion);
}

JNIEXPORT jstring JNICALL FN(remoteCallback)(JNIEnv *env, jclass cls, jstring seid,
		jstring seqId, jstring errorCode, jstring dataType, jstring phoneV,
		jstring callBack, jstring appletAID, jstring operModel, jstring bankId,
		jstring sessionKey)
{
	return build_message(env,
			"seid seqId errorCode dataType phoneV callBack appletAID operModel bankId "
			"sessionKey",
			seid, seqId, errorCode, dataType, phoneV, callBack, appletAID,
			operModel, bankId, sessionKey);
}

JNIEXPORT jstring JNICALL FN(menuConfigMessage)(JNIEnv *env, jclass cls, jstring userID)
{
	return build_message(env,
			"userID",
			userID);
}

JNIEXPORT jstring JNICALL FN(metroStationDataSync)(JNIEnv *env, jclass cls, jstring userID,
		jint errCode)
{
	return build_message(env,
			"userID #errCode",
			userID, errCode);
}

JNIEXPORT jstring JNICALL FN(searchApplist)(JNIEnv *env, jclass cls, jstring userID,
		jint errCode, jstring clientVersion, jstring saveFlag)
{
	return build_message(env,
			"userID #errCode clientVersion saveFlag",
			userID, errCode, clientVersion, saveFlag);
}

JNIEXPORT jstring JNICALL FN(exchangeKeyUPMP)(JNIEnv *env, jclass cls, jstring machineKey,
		jstring appId, jstring AppCode, jstring TSN, jstring userId,
		jstring userType, jstring idType, jstring phoneId, jstring phoneId2,
		jstring defaultServer, jstring environment)
{
	return build_message(env,
			"machineKey appId AppCode TSN userId userType idType phoneId phoneId2 "
			"defaultServer environment",
			machineKey, appId, AppCode, TSN, userId, userType, idType, phoneId,
			phoneId2, defaultServer, environment);
}

JNIEXPORT jstring JNICALL FN(exchangeKeyBLEPay)(JNIEnv *env, jclass cls, jstring machineKey,
		jstring deviceSeId, jstring AppCode, jstring androidId, jstring TSN,
		jstring userId, jstring userType, jstring idType, jstring phoneId,
		jstring phoneId2, jstring defaultServer)
{
	return build_message(env,
			"machineKey deviceSeId AppCode androidId TSN userId userType idType "
			"phoneId phoneId2 defaultServer",
			machineKey, deviceSeId, AppCode, androidId, TSN, userId, userType,
			idType, phoneId, phoneId2, defaultServer);
}
