/*
 * Builds the request texts sent to the TSM server and exposes crypto, key and server-URL helpers,
 * with all real work done in the native library uptsmservice, which is loaded when the class
 * initializes. Each public build method first calls generateRequestId, which advances a shared
 * static counter, and passes that id as the first native argument, named userID. buildApduTask and
 * sendRemoteCallback skip this and pass the caller's values through. Several builders also pull
 * device fields and the app version name from DeviceInfo, so DeviceInfo.setContext must have run.
 * The encryptRequest, decryptResponse and decryptSessionKey natives are static synchronized, so
 * they share one class-wide lock.
 */
package com.unionpay.tsm.utils;

import android.content.Context;
import android.os.Build;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 利用jni构建发往服务器的报文
 */
public class UPTsmMessageFactory {

	/**
	 * Every builder that makes an id shares this counter. It starts at 0 in each process and only
	 * generateRequestId changes it, by using the current value and then adding one.
	 */
	private static int sequence = 0;

	static {
		// Runs once when the class is first used, before any native can be called. If the library
		// fails to load, the class fails to initialize and none of its methods, native or Java,
		// can be used.
		System.loadLibrary("uptsmservice");
	}

	/**
	 * Each private native returns the finished message text for one request. Arguments reach the
	 * native side only by position, so the builders below must supply them in exactly this
	 * parameter order.
	 */
	private static native String applyListMessage(String userID,
			String CPLCData);

	private static native String infoCompareMessage(String userID,
			String deviceType, String seInfo, String deviceID,
			String deviceModel, String osType, String osVersion,
			String basebandVersion, String seid, String appletAID,
			String version);

	private static native String tsmDeviceListMessage(String userID);

	private static native String addonInit(String userID, String seid,
			String caller, String deviceType, String seInfo, String deviceID,
			String osType, String osVersion, String callBack, String seid2,
			String deviceIDDecrypt, String clientVersion);

	private static native String addonInfoCompareMessage(String userID,
			String deviceType, String seInfo, String deviceID,
			String deviceModel, String osType, String osVersion,
			String basebandVersion, String seid, String appletAID,
			String version, String extraInfo, String batchNo);

	private static native String addonSeAppListMessage(String userID,
			String seid, String seappStatus, String seappID);

	private static native String addonTransElementsMessage(String userID,
			String srcAid, String dstAid, String channelId, String transType,
			String params);

	private static native String addonAppDownloadFirst(String userID,
			String appletAid, String sof7816Version, String seid,
			String clientVersion);

	private static native String addonAppDeleteFirst(String userID,
			String osType, String appletAid, String lastStep, String seid,
			String clientVersion, String clientAidList, String stksiteAid,
			String signInfo, String state, String cardNo, String amount,
			String balance, String bsbNumber, String ptruserid, int errCode);

	private static native String addonUnitAppDownload(String userID,
			String seid, String appletAID, String sourceAppAid,
			String clientVersion, String cardNo);

	/**
	 * This native takes nineteen parameters. The builder fills in the request id and clientVersion
	 * itself, so callers pass the other seventeen.
	 */
	private static native String addonUniteAppDownloadApply(String userID,
			String seid, String aid, String coCode, String clientVersion,
			String cbCode, String channelId, String mpanId, String chnlPro,
			int errCode, String deviceModel, String sdkVersion, String userId,
			String phoneId2, String phoneModel, String osVersion,
			String androidVersion, String macAddr, String imei);

	private static native String addonGetAppDetail(String userID,
			String objectType, String appId, String phoneModel,
			String cardBin);

	private static native String addonGetAppList(String userID, String appType,
			String cardBin);

	private static native String addonAppDataUpdateFirst(String userID,
			String appletAid, String clientVersion, String seid, String state);

	private static native String addonUniteAppDelete(String userID,
			String seid, String aid, String clientType, String clientVersion,
			String userAppId, String phoneId);

	private static native String addonApplyListMessage(String userID,
			String appIDs, String cplc);

	private static native String addonHideAppApply(String userID, int errCode,
			String aids);

	private static native String addonAppDownloadApply(String userID,
			String seid, String aid, String amount, String appIdList,
			String phoneId, String cardBin, String channelId,
			String clientType, String clientVersion, String seType,
			String iccid, String holdId, String imsi, String ptruserid,
			String orderId, String mpanId, int errCode);

	private static native String addonGetAssociatedApp(String userID,
			String srcAppAid, String dstAppAid, String phoneType);

	private static native String addonExecuteCmdMessage(String userID,
														String cmdID, String phoneType, String cplc);

	private static native String hideAppApply(String userID, int errCode);
	
	private static native String getActiveCode(String userID ,String appletAid ,String phoneNumber ,String referCode ,String sourceAppletAid,String sourcePrivData,String appVersion);
	
	private static native String getAddonPhoneAuthCode(String userID,
			String orgCode, String appID, String seType, String operModel,
			String phoneNo, String cardBin);

	private static native String getPhoneAuthCode(String userID,
			String orgCode, String appID, String seType, String operModel,
			String phoneNo);

	private static native String transElementsMessage(String userID,
			String aid, String channelID, String transType, String param);

	private static native String seAppListMessage(String userID,
			String appAidList);

	private static native String getBankAgreement(String userID, String bankId,
			String appID, String seid);

	private static native String seAppInfoMessage(String userID, String state,
			String seid, String appAid);

	private static native String accountInfoInquiryMessage(String userID,
			String seid, String operModel, String cardNo, String appID);

	private static native String addonAccountInfoInquiryMessage(String userID,
			String seid, String operModel, String cardNo, String appID, String recordType);

	private static native String infoInquiryMessage(String userID,
			String seid, String appID, String operModel);

	private static native String bleKeyExchange(String userID, String flag,
			String deviceId, String SESessionKey);

	private static native String sessionKeyExchange(String userID,
			String clientVersion);

	private static native String deleteFirstMessage(String userID,
			String appletAid, String sof7816Version, String lastStep,
			String seid, String signInfo, String appState, String cardNo,
			String amount, String balance, String bsbNumber, String ptrUserId,
			String sourceAppId, String clientVersion, int errCode);

	private static native String downloadApplyMessage(String userID,
			String appletAid, String amount, String holdAmount,
			String cardBin, String bankId, String businessNo,
			String phoneModel, String controlId, String userAppId,
			String phoneId, String iccid, String imsi, String clientVersion,
			String sourceAppId, String mpanID, int errCode);

	/**
	 * The only message native that takes an array: the APDU strings arrive as a String[] next to a
	 * payload flag.
	 */
	private static native String apduTask(String userID, String seid,
			String appAid, String operModel, String[] apduList,
			String payloadFlag);

	private static native String appListByCategoryMessage(String userID,
			String category, int errCode);

	private static native String appDataUpdateFirst(String userID,
			String appletAid, String sof7816Version, String clientVersion);

	private static native String appDownloadFirst(String userID,
			String appletAid, String sof7816Version, String clientVersion);

	private static native String checkBinCode(String userID, String seid,
			String phoneModel, String coCode, String cbCode,
			String clientVersion, String idType);

	private static native String deviceModelCheckMessage(String userID,
			String deviceType, String seInfo, String deviceID,
			String deviceModel, String osType, String osVersion,
			String basebandVersion, String clientVersion);

	private static native String getSupportedCardTypeList(String userID,
			String seid, String appType, String phoneModel, String cardBin);

	private static native String uniteApplyListMessage(String userID,
			String seid, String appIdList, String phoneModel,
			String clientVersion);

	private static native String uniteCardActive(String userID, String seid,
			String aid, String coCode, String cbCode, String activeCode,
			String clientVersion);

	/**
	 * Unlike the other message natives, this one has no userID slot, so the caller supplies seqId
	 * directly.
	 */
	private static native String remoteCallback(String seid, String seqId,
			String errorCode, String dataType, String phoneV, String callBack,
			String appletAID, String operModel, String bankId,
			String sessionKey);

	/**
	 * The only native that receives a Context, and it returns a boolean instead of message text.
	 */
	public static native boolean initJNIEnv(Context activity);

	private static native String menuConfigMessage(String userID);

	private static native String metroStationDataSync(String userID,
			int errCode);

	/**
	 * Here errCode comes second, before the two string arguments.
	 */
	private static native String searchApplist(String userID, int errCode,
			String clientVersion, String saveFlag);

	/**
	 * 构建隐藏应用申请报文
	 * 
	 * @param errCode
	 *            客户端错误码
	 * @return 要发送给服务器的报文
	 */
	public static final String buildHideAppApply(int errCode) {
		// Like every id-making builder, this uses up one sequence number before the native call,
		// even if that call then fails.
		final String requestId = generateRequestId();
		return hideAppApply(requestId, errCode);
	}

	/**
	 * 构建隐藏应用申请报文（addon）
	 * 
	 * @param errCode
	 *            客户端错误码
	 * @param aids
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonHideAppApply(int errCode, String aids) {
		final String requestId = generateRequestId();
		// aids follows errCode as a single string, matching the native order.
		return addonHideAppApply(requestId, errCode, aids);
	}

	public static final String buildMenuConfig() {
		final String requestId = generateRequestId();
		// The menu-config message carries only the request id.
		return menuConfigMessage(requestId);
	}

	/**
	 * 按类别查询应用列表
	 * 
	 * @param category
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAppListByCategory(String category) {
		final String requestId = generateRequestId();
		// The native error code is fixed at -1, so callers choose only the category.
		return appListByCategoryMessage(requestId, category, -1);
	}

	public static final String buildApplyList(String appIdList) {
		final String requestId = generateRequestId();
		return applyListMessage(requestId, appIdList);
	}

	public static final String buildInfoCompare(String seid, String appletAID,
			String version) {
		final String requestId = generateRequestId();
		// Build.MODEL is sent as the device type and DeviceInfo's manufacturer_product string as
		// the device model, with the literal "android" and the Build.VERSION.SDK string as OS type
		// and version. SE info is read from BleDeviceInfo on this call, while device id and
		// baseband may come from DeviceInfo's cache.
		return infoCompareMessage(requestId, android.os.Build.MODEL,
				DeviceInfo.getSeInfo(), DeviceInfo.getDeviceId(),
				DeviceInfo.getManufacturerProduct(), "android",
				android.os.Build.VERSION.SDK, DeviceInfo.getBasebandVersion(),
				seid, appletAID, version);
	}

	public static final String buildTsmDeviceList() {
		final String requestId = generateRequestId();
		return tsmDeviceListMessage(requestId);
	}

	/**
	 * 构建设备型号校验报文
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildDeviceModelCheck() {
		final String requestId = generateRequestId();
		// Sends the same device fields as buildInfoCompare, but ends with the app version name as
		// clientVersion instead of the SE and applet fields.
		return deviceModelCheckMessage(requestId, Build.MODEL,
				DeviceInfo.getSeInfo(), DeviceInfo.getDeviceId(),
				DeviceInfo.getManufacturerProduct(), "android",
				Build.VERSION.SDK, DeviceInfo.getBasebandVersion(),
				DeviceInfo.getAppVersionName());
	}

	/**
	 * 初始化接口
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonInit(String orgCode, String operModel,
			String appType) {
		final String requestId = generateRequestId();
		// The caller's three values come right after the id. They are followed by Build.MODEL, SE
		// info, device id, manufacturer_product, "android", the SDK string and baseband, with the
		// app version name last.
		return addonInit(requestId, orgCode, operModel, appType,
				android.os.Build.MODEL, DeviceInfo.getSeInfo(),
				DeviceInfo.getDeviceId(), DeviceInfo.getManufacturerProduct(),
				"android", android.os.Build.VERSION.SDK,
				DeviceInfo.getBasebandVersion(), DeviceInfo.getAppVersionName());
	}

	/**
	 * 信息查询
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildInfoInquiry(String seid, String appID,
			String operModel) {
		final String requestId = generateRequestId();
		return infoInquiryMessage(requestId, seid, appID, operModel);
	}

	/**
	 * 账户信息查询
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAccountInfoInquiry(String seid,
			String operModel, String cardNo, String appid) {
		final String requestId = generateRequestId();
		// The caller's four values are forwarded unchanged after the id, with appid last.
		return accountInfoInquiryMessage(requestId, seid, operModel, cardNo,
				appid);
	}

	/**
	 * 账户信息查询（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonAccountInfoInquiry(String seid,
			String operModel, String cardNo, String appid, String recordType) {
		final String requestId = generateRequestId();
		// Same as buildAccountInfoInquiry, except that recordType is added as the last native
		// argument.
		return addonAccountInfoInquiryMessage(requestId, seid, operModel, cardNo,
				appid, recordType);
	}

	/**
	 * 获取短信验证码（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonPhoneAuthCode(String orgCode,
			String appID, String seType, String operModel, String phoneNo,
			String cardBin) {
		final String requestId = generateRequestId();
		// Same order as buildPhoneAuthCode, with cardBin added at the end for the addon native.
		return getAddonPhoneAuthCode(requestId, orgCode, appID, seType,
				operModel, phoneNo, cardBin);
	}

	/**
	 * 联名卡下载申请
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonUniteAppDownloadApply(String seid,
			String aid, String coCode, String cbCode, String channelID,String mpanid,String chnlPro,int errCode,
			String deviceModel,String sdkVersion, String userId ,String phoneId2, String phoneModel,
			String osVersion, String androidVersion, String macAddr, String imei) {
		final String requestId = generateRequestId();
		// The app version name is placed between coCode and cbCode as clientVersion, because that
		// is its position in the native parameter list. Every other argument keeps the caller's
		// order.
		return addonUniteAppDownloadApply(requestId, seid, aid, coCode, DeviceInfo.getAppVersionName(), cbCode,
				channelID, mpanid, chnlPro, errCode, deviceModel, sdkVersion, userId ,phoneId2, phoneModel,
				osVersion, androidVersion, macAddr, imei);
	}

	/**
	 * 获取应用列表（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonGetAppList(String seid, String aid) {
		final String requestId = generateRequestId();
		return addonGetAppList(requestId, seid, aid);
	}

	/**
	 * 获取关联应用
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonGetAssociatedApp(String seid,
			String srcApp, String dstApp) {
		final String requestId = generateRequestId();
		return addonGetAssociatedApp(requestId, seid, srcApp, dstApp);
	}

	/**
	 * @return 信息比对报文（addon），附带设备批次号
	 */
	public static final String buildAddonInfoCompare(String seid,
			String appletAID, String version, String extraInfo) {
		final String requestId = generateRequestId();
		// Like buildInfoCompare, but extraInfo and the batch number are added at the end.
		// DeviceInfo.getBatchNo reads the batch number from BleDeviceInfo and logs it on every
		// call.
		return addonInfoCompareMessage(requestId, android.os.Build.MODEL,
				DeviceInfo.getSeInfo(), DeviceInfo.getDeviceId(),
				DeviceInfo.getManufacturerProduct(), "android",
				android.os.Build.VERSION.SDK, DeviceInfo.getBasebandVersion(),
				seid, appletAID, version, extraInfo, DeviceInfo.getBatchNo());
	}

	/**
	 * @return SE应用列表报文
	 */
	public static final String buildSeAppList(String ESDID) {
		final String requestId = generateRequestId();
		// Only the id and the caller's ESDID value are sent.
		return seAppListMessage(requestId, ESDID);
	}

	/**
	 * @return 已申请应用列表报文（addon）
	 */
	public static final String buildAddonApplyList(String seid, String appIdList) {
		final String requestId = generateRequestId();
		return addonApplyListMessage(requestId, seid, appIdList);
	}

	/**
	 * @return 交易要素报文
	 */
	public static final String buildTransElements(String srcAppAID,
			String dstAppAID, String transType, String arg) {
		final String requestId = generateRequestId();
		return transElementsMessage(requestId, srcAppAID, dstAppAID, transType,
				arg);
	}

	/**
	 * @return 搜索应用列表报文
	 */
	public static final String buildSearchApplist(String appID,
			String phoneModel) {
		final String requestId = generateRequestId();
		// The error code is fixed at -1 and sits before the caller's two values.
		return searchApplist(requestId, -1, appID, phoneModel);
	}

	/**
	 * @return 应用删除前置报文（addon）
	 */
	public static final String buildAddonAppDeleteFirst(String seid,
			String aid, String appName, String coCode, String cbcode,
			String channelId, String clientType, String clientVersion,
			String seType, String userAppId, String phoneId, String imsi,
			String userId, String ptrUserId, int errCode) {
		final String requestId = generateRequestId();
		// All fifteen caller values follow the id in the order received, with errCode last.
		return addonAppDeleteFirst(requestId, seid, aid, appName, coCode, cbcode,channelId, clientType, clientVersion,
				seType, userAppId, phoneId, imsi, userId, ptrUserId, errCode);
	}

	/**
	 * @return 应用下载报文（addon）
	 */
	public static final String buildAddonUnitAppDownload(String seid,
			String aid, String sourceAppAid, String cardNo) {
		final String requestId = generateRequestId();
		// The app version name is slotted between sourceAppAid and cardNo as the native
		// clientVersion.
		return addonUnitAppDownload(requestId, seid, aid, sourceAppAid,
				DeviceInfo.getAppVersionName(), cardNo);

	}

	/**
	 * @return 应用下载申请报文
	 */
	public static final String buildDownloadApply(String appletAid,
			String amount, String holdAmount, String cardBin, String bankId,
			String businessNo, String phoneModel, String controlId,
			String userAppId, String phoneId, String iccid, String imsi,
			String clientVersion, String sourceAppId, String mpanID,
			int errCode) {
		final String requestId = generateRequestId();
		// Sixteen caller values follow the id in the same order, with errCode last.
		return downloadApplyMessage(requestId, appletAid, amount, holdAmount,
				cardBin, bankId, businessNo, phoneModel, controlId, userAppId,
				phoneId, iccid, imsi, clientVersion, sourceAppId, mpanID,
				errCode);
	}

	/**
	 * @return 应用下载申请报文（addon）
	 */
	public static final String buildAddonAppDownloadApply(String seid,
			String aid, String amount, String appIdList, String phoneId,
			String cardBin, String channelId, String clientType,
			String clientVersion, String seType, String iccid, String holdId,
			String imsi, String ptruserid, String orderId, String mpanId,
			int errCode) {
		final String requestId = generateRequestId();
		// Seventeen caller values follow the id in the same order, with errCode last.
		return addonAppDownloadApply(requestId, seid, aid, amount, appIdList,
				phoneId, cardBin, channelId, clientType, clientVersion, seType,
				iccid, holdId, imsi, ptruserid, orderId, mpanId, errCode);
	}

	/**
	 * 构建APDU任务报文，不生成请求序号
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildApduTask(String[] apduList,
			String payloadFlag, String userID, String seid, String appAid,
			String operModel) {
		// No id is generated here and the counter is left unchanged. The caller's userID goes
		// through as is, and apduList moves from the first parameter here to the fifth in the
		// native call.
		return apduTask(userID, seid, appAid, operModel, apduList,
				payloadFlag);
	}

	/**
	 * @return 远程回调报文
	 */
	public static final String sendRemoteCallback(String seid, String seqId,
			String errorCode, String dataType, String phoneV, String callBack,
			String appletAID, String operModel,String bankId, String sessionKey) {
		// Also leaves the counter untouched: the ten caller values go straight to the native in
		// the same order.
		return remoteCallback(seid, seqId, errorCode, dataType, phoneV, callBack, appletAID, operModel,
				bankId, sessionKey);
	}

	/**
	 * @return 获取银行协议报文
	 */
	public static final String buildBankAgreement(String bankId, String appID,
			String seid) {
		final String requestId = generateRequestId();
		return getBankAgreement(requestId, bankId, appID, seid);
	}

	/**
	 * @return 应用删除前置报文
	 */
	public static final String buildDeleteFirst(String seid, String aid,
			String appName, String appVersion, String coCode, String cbCode,
			String channelID, String clientType, String userType, String idType,
			String phoneId, String imsi, String userId, int errCode) {
		final String requestId = generateRequestId();
		// Fourteen caller values follow the id in the order received, with errCode last.
		return deleteFirstMessage(requestId, seid, aid, appName, appVersion,
				coCode, cbCode, channelID, clientType, userType, idType,
				phoneId, imsi, userId, errCode);
	}

	/**
	 * @return 应用下载前置报文
	 */
	public static final String buildAppDownloadFirst(String appAID,
			String sofVersion, String clientVersion) {
		final String requestId = generateRequestId();
		return appDownloadFirst(requestId, appAID, sofVersion, clientVersion);
	}

	/**
	 * 获取应用激活码
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildActiveCode(String appletAid, String phoneNumber,
			String referCode, String sourceAppletAid, String sourcePrivData) {
		final String requestId = generateRequestId();
		// The app version name is added last, as the native appVersion.
		return getActiveCode(requestId, appletAid, phoneNumber, referCode,
				sourceAppletAid, sourcePrivData, DeviceInfo.getAppVersionName());
	}

	/**
	 * @return 应用数据更新前置报文
	 */
	public static final String buildAppDataUpdateFirst(String appletAid,
			String sof7816Version, String clientVersion) {
		final String requestId = generateRequestId();
		return appDataUpdateFirst(requestId, appletAid, sof7816Version,
				clientVersion);
	}

	/**
	 * @return 应用数据更新前置报文（addon）
	 */
	public static final String buildAddonAppDataUpdateFirst(String seid,
			String appid, String sofVersion7816, String state) {
		final String requestId = generateRequestId();
		return addonAppDataUpdateFirst(requestId, seid, appid, sofVersion7816,
				state);
	}

	/**
	 * @return 交易要素报文（addon）
	 */
	public static final String buildAddonTransElements(String seid,
			String appCode, String phoneV, String transType, String paramStr) {
		final String requestId = generateRequestId();
		// The caller's five values follow the id unchanged.
		return addonTransElementsMessage(requestId, seid, appCode, phoneV,
				transType, paramStr);

	}

	/**
	 * 蓝牙密钥交换
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildBleKeyExchange(String seid, String flag,
			String deviceId) {
		final String requestId = generateRequestId();
		return bleKeyExchange(requestId, seid, flag, deviceId);
	}

	/**
	 * 获取短信验证码
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildPhoneAuthCode(String orgCode, String appID,
			String seType, String operModel, String phoneNo) {
		final String requestId = generateRequestId();
		return getPhoneAuthCode(requestId, orgCode, appID, seType, operModel,
				phoneNo);
	}

	/**
	 * 会话密钥交换
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static String buildSessionKeyExchange() {
		final String requestId = generateRequestId();
		// Only the id and the app version name are sent.
		return sessionKeyExchange(requestId, DeviceInfo.getAppVersionName());
	}

	/**
	 * 联名卡数据加密
	 */
	public static final String encryptDataForUnite(String data) {
		// No request id is made here; the data goes straight to the public native
		// encryptDataForUniteInJNI, which callers can also use directly.
		return encryptDataForUniteInJNI(data);
	}

	/**
	 * 3DES加密
	 */
	public static final String tripleDESEncrypt(String data, String key) {
		// Passes data and key straight to the native 3DES routine, with no id and no counter
		// change.
		return tripleDESEncryptInJNI(data, key);
	}

	/**
	 * 联名卡应用列表
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildUniteApplyList(String seid,
			String appIdList, String phoneModel) {
		final String requestId = generateRequestId();
		// The app version name is added after the caller's three values as the native
		// clientVersion.
		return uniteApplyListMessage(requestId, seid, appIdList, phoneModel,
				DeviceInfo.getAppVersionName());
	}

	/**
	 * 查询应用基础信息
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonGetAppDetail(String seid,
			String objectType, String appId, String phoneModel) {
		final String requestId = generateRequestId();
		return addonGetAppDetail(requestId, seid, objectType, appId,
				phoneModel);
	}

	/**
	 * 获取支持的卡类型列表
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildSupportedCardTypeList(String seid,
			String appType, String phoneModel, String cardBin) {
		final String requestId = generateRequestId();
		return getSupportedCardTypeList(requestId, seid, appType, phoneModel,
				cardBin);
	}

	/**
	 * 联名卡激活
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildUniteCardActive(String seid, String aid,
			String coCode, String cbCode, String activeCode) {
		final String requestId = generateRequestId();
		// activeCode is followed by the app version name as clientVersion.
		return uniteCardActive(requestId, seid, aid, coCode, cbCode,
				activeCode, DeviceInfo.getAppVersionName());
	}

	/**
	 * 查询SE应用信息
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildSeAppInfo(String state, String seid,
			String appAid) {
		final String requestId = generateRequestId();
		return seAppInfoMessage(requestId, state, seid, appAid);
	}

	/**
	 * 单个应用删除
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonUniteAppDelete(String seid,
			String aid, String clientType, String userAppId, String phoneId) {
		final String requestId = generateRequestId();
		// The app version name is placed between clientType and userAppId, which is its position
		// in the native signature.
		return addonUniteAppDelete(requestId, seid, aid, clientType, DeviceInfo.getAppVersionName(), userAppId,
				phoneId);
	}

	/**
	 * 应用下载前置指令（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonAppDownloadFirst(String seid,
			String aid, String appVersion, String clientVersion) {
		final String requestId = generateRequestId();
		return addonAppDownloadFirst(requestId, seid, aid, appVersion,
				clientVersion);
	}

	/**
	 * 校验BinCode
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildCheckBinCode(String seid,
			String phoneModel, String coCode, String cbCode, String idType) {
		final String requestId = generateRequestId();
		// The app version name fills clientVersion between cbCode and idType.
		return checkBinCode(requestId, seid, phoneModel, coCode, cbCode,
				DeviceInfo.getAppVersionName(), idType);
	}

	/**
	 * 地铁站点数据同步
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildMetroStationDataSync(int errCode) {
		final String requestId = generateRequestId();
		// The caller's errCode is the only value sent besides the id.
		return metroStationDataSync(requestId, errCode);
	}

	/**
	 * 执行指令（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonExecuteCmd(String seid, String cmdID,
			String phoneModel) {
		final String requestId = generateRequestId();
		// The caller's three values follow the id unchanged.
		return addonExecuteCmdMessage(requestId, seid, cmdID, phoneModel);
	}

	/**
	 * SE应用列表（addon）
	 * 
	 * @return 要发送给服务器的报文
	 */
	public static final String buildAddonSeAppList(String seid, String cmdID,
			String phoneModel) {
		final String requestId = generateRequestId();
		return addonSeAppListMessage(requestId, seid, cmdID, phoneModel);
	}

	/**
	 * @return 请求序号：四位递增序号 + 日时分秒
	 */
	private static String generateRequestId() {
		String tempString = null;
		// The format uses the device's default time zone, and Locale.CHINA fixes the digit style.
		// For example, the 5th of the month at 14:03:09 gives "05140309".
		SimpleDateFormat timeFormat = new SimpleDateFormat("ddHHmmss",
				Locale.CHINA);
		tempString = timeFormat.format(new Date(System
				.currentTimeMillis()));
		// Pads the counter to at least four digits, so 7 becomes "0007". From 10000 on, the
		// counter prints in full and the id grows past twelve characters.
		DecimalFormat formatter = new DecimalFormat("0000");
		// Post-increment: the current value is formatted and the stored counter moves on by one.
		String seq = formatter.format(sequence++);
		// The counter comes first, then the timestamp. For example, "0007" + "05140309" gives
		// "000705140309".
		return seq + tempString;
	}

	/*
	 * 初始化蓝牙会话密钥
	 */
	public static native boolean bleSessionKeyInit();

	/**
	 * 解密服务器返回的密钥
	 * 
	 * @param keyString
	 * @return
	 */
	public static synchronized native boolean decryptSessionKey(String keyString);

	/**
	 * 对蓝牙报文进行加密
	 * 
	 * @param message
	 * @return
	 */
	public static native String encryptBleCmd(String message);

	/**
	 * 联名卡加密
	 * 
	 * @return
	 */
	public static native String encryptDataForUniteInJNI(String orgCode);

	/**
	 * 解密服务器返回的报文
	 * 
	 * @param serverResponse
	 * @return
	 */
	public static synchronized native String decryptResponse(
			String serverResponse, boolean isBle);

	/*
	 * 对发往服务器的报文进行加密
	 */
	public static synchronized native String encryptRequest(String serverRequest, boolean isBle);

	/*
	 * 对蓝牙报文进行解密
	 */
	public static native String decryptBleCmd(String returnString);

	/**
	 * 检查Issue
	 * 
	 * @param code
	 * @return
	 */
	public static native boolean checkIssue(String code);

	/**
	 * 检查Subject
	 * 
	 * @return
	 */
	public static native boolean checkSubject(String code);

	/**
	 * @return 密钥交换
	 */
	public static native String exchangeKeyUPMP(String machineKey,
			String appId, String AppCode, String TSN, String userId,
			String userType, String idType, String phoneId, String phoneId2,
			String defaultServer, String environment);

	/*
	 * 3DES 加密
	 */
	public static native String tripleDESEncryptInJNI(String data, String key);

	/*
	 * 获取本地文件签名
	 */
	public static native String getLocalFileSign(String url);

	/**
	 * 对pin加密
	 * 
	 * @param pin
	 * @param initPinBlock
	 * @return
	 */
	public static native String pinEncryptInJNI(String pin, String initPinBlock);

	/*
	 * 生成会话密钥
	 */
	public static native String makeSessionKey();

	/*
	 * 刷新sessionKey
	 */
	public static native void refreshSessionKeyUPMP(String key);

	/*
	 * 获取初始化密钥
	 */
	public static native String retrieveInitializeKey();

	/*
	 * 使用私钥进行RSA加密
	 */
	public static native String rsaPrivateEncryptWithKeyInJNI(String data);

	/*
	 * 取得TsmServer的url
	 */
	public static native String getTsmServerUrl();

	/*
	 * 校验本地文件
	 */
	public static native boolean verifyLocalFile(String filePath, String md5);

	/*
	 * 获取UPMPServer的url
	 */
	public static native String getUPMPUrl();

	/**
	 * 取得sessionkey
	 * 
	 * @return
	 */
	public static native String getTSMSessionKey();

	/*
	 * 会话密钥是否已初始化
	 */
	public static native boolean isSessionKeyInit();

	/*
	 * 蓝牙会话密钥是否已初始化
	 */
	public static native boolean isBLESessionKeyInit();

	/**
	 * 获取ble e bill充值时使用的url
	 *
	 * @return str url
	 */
	public static native String getBLEECashTopUpUrl();

	/*
	 * 刷新蓝牙sessionKey
	 */
	public static native void refreshSessionKeyUPBle(String sessionKey);

	/*
	 * ble交换秘钥
	 */
	public static native String exchangeKeyBLEPay(String machineKey,
			String deviceSeId, String AppCode, String androidId, String TSN,
			String userId, String userType, String idType, String phoneId,
			String phoneId2, String defaultServer);

	/**
	 * 获取三倍DES算法所需要的vec
	 * 
	 * @return vec
	 */
	public static native String getTriDESVector();

	/**
	 * 更新三倍DES算法所需要的vec
	 */
	public static native void setTriDESVector(String jniVec);

	/**
	 * @return str 返回资源库路径
	 */
	public static native String getTsmResourceUrl();

}
