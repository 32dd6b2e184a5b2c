/*
 * Gathers device and app details for server messages: version name, baseband, telephony device id,
 * Wi-Fi MAC, manufacturer and product, screen size, and the SE info and batch number read from
 * BleDeviceInfo. Every lookup goes through the static Context set by setContext, so that call must
 * come first. Version name, baseband, device id and MAC are cached in static fields once a
 * non-empty value is found, and empty results are retried on the next call.
 */
package com.unionpay.tsm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

import com.unionpay.tsm.ble.BleDeviceInfo;

/**
 * 取得设备的信息
 * 
 */
public final class DeviceInfo {

	/**
	 * An empty string in these cache fields means no value has been found yet, so the matching
	 * getter will try again.
	 */
	private static String macAddress = "";
	private static String deviceId = "";
	private static String versionName = "";
	/**
	 * Only setContext assigns this. While it is null, getAppVersionName and getScreenResolution
	 * throw NullPointerException, while getDeviceId and getMacAddress catch it and return an empty
	 * string.
	 */
	private static Context appContext;
	private static String basebandVersion = "";

	/**
	 * 返回应用的版本名，获取不到时返回空白字符串。
	 * 
	 * @return
	 */
	public static String getAppVersionName() {
		if (TextUtils.isEmpty(versionName)) {
			try {
				PackageInfo pi = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0);
				// String.valueOf turns a null versionName into the text "null", which is non-empty
				// and so stays cached.
				versionName = String.valueOf(pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(versionName)) {
			return "";
		}

		return versionName;
	}

	/**
	 * 返回设备的基带版本
	 * 
	 */
	public static String getBasebandVersion() {
		// Calls the hidden SystemProperties.get(key, default) through reflection. A missing
		// property yields the default "no message", which is cached like a real value, while any
		// reflection failure leaves the cache empty so the next call retries.
		if (TextUtils.isEmpty(basebandVersion)) {
			try {
				Class<?> cl = Class.forName("android.os.SystemProperties");
				Object invoker = cl.newInstance();
				Method m = cl.getMethod("get", new Class[] { String.class,
						String.class });
				Object result = m.invoke(invoker, new Object[] {
						"gsm.version.baseband", "no message" });
				basebandVersion = result.toString();
			} catch (Exception e) {
				basebandVersion = "";
			}
		}
		return basebandVersion;
	}

	/**
	 * @return 返回蓝牙设备的batchNo。
	 */
	public static String getBatchNo() {
		// Nothing is cached here: each call asks BleDeviceInfo again and logs the result at error
		// level under the tag BLETEST.
		String batchNo = "";

		BleDeviceInfo bleDeviceInfo = BleDeviceInfo.getInstance(appContext);
		if (bleDeviceInfo != null) {
			batchNo = bleDeviceInfo.getBatchNo();
			Logger.logErrorWithTag("BLETEST", "获取batchNo=" + batchNo);
		}
		return batchNo;
	}

	/**
	 * 返回当前设备的DeviceId，如果获取不到，返回空白字符串。
	 * 
	 */
	public static String getDeviceId() {
		if (TextUtils.isEmpty(deviceId)) {
			try {
				TelephonyManager tm = (TelephonyManager) appContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// A null result is not cached, because the isEmpty check below returns an empty
				// string for it.
				deviceId = tm.getDeviceId();
			} catch (Exception e) {
				Logger.logErrorWithTag("BLETEST", "getDeviceID error:"
						+ e.getStackTrace());
			}
		}
		if (TextUtils.isEmpty(deviceId)) {
			return "";
		}
		return deviceId;

	}

	/**
	 * @return 返回设备的厂商_产品名
	 */
	public static String getManufacturerProduct() {
		// For example, MANUFACTURER "acme" and PRODUCT "alpha" give "acme_alpha".
		return Build.MANUFACTURER + "_" + Build.PRODUCT;
	}

	/**
	 * @return 返回当前设备的Mac地址, 为了保持与服务器一致，将所有的分隔符":"删掉
	 */
	public static final String getMacAddress() {
		if (TextUtils.isEmpty(macAddress)) {
			try {
				WifiManager wifi = (WifiManager) appContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null && info.getMacAddress() != null) {
					// For example, "02:00:aa:bb:cc:dd" becomes "0200aabbccdd". A colon has no
					// special meaning in a regex, so replaceAll matches it literally.
					macAddress = info.getMacAddress().replaceAll(":", "");
				}
			} catch (Exception e) {
				Logger.logErrorWithTag("BLETEST", "getMacAddr error:"
						+ e.getStackTrace());
			}
		}

		if (TextUtils.isEmpty(macAddress)) {
			return "";
		}
		return macAddress;
	}

	/**
	 * 返回当前设备的屏幕分辨率。
	 */
	public static String getScreenResolution() {
		DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
		// Width comes first, so widthPixels 1080 and heightPixels 1920 give "1080*1920".
		return String.valueOf(dm.widthPixels) + "*" + dm.heightPixels;
	}

	/**
	 * @return 返回蓝牙设备的seinfo。
	 */
	public static String getSeInfo() {
		String seInfo = "";

		BleDeviceInfo bleDeviceInfo = BleDeviceInfo.getInstance(appContext);
		if (bleDeviceInfo != null) {
			seInfo = bleDeviceInfo.getSeInfo();

			Logger.logErrorWithTag("BLETEST", "类型3获取seinfo=" + seInfo);
		}
		return seInfo;
	}

	/**
	 * Must run before any getter that reads the context, because it supplies the only context
	 * these lookups use.
	 */
	public static void setContext(Context context) {
		appContext = context;
	}

}
