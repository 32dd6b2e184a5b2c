/*
 * Stateless helpers for time formatting and parsing, currency text, MD5 hex digests, card-type
 * names, working folders, installed-package and NFC checks. The only shared state is CALLER_CNN,
 * which setCallerCnn overwrites and getCallerCnn returns. formatTime and getCurrentTime use the
 * device's default time zone, while the WithOutTimeZoneFixed pair goes through Apache DateUtils.
 */
package com.unionpay.tsm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * 工具
 * 
 */
public class UPTsmUtils {

	public static final int PATH_SDCARD = 0;
	public static final int PATH_DATA = 1;
	public static String CALLER_CNN = "";

	public static String formatTime(long time, String format) {
		// Locale.CHINA affects only locale-dependent text such as month names; the time zone
		// remains the device default.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return sdf.format(calendar.getTime());
	}

	public static String formatTimeWithOutTimeZoneFixed(long time, String format) {
		Date temp = new Date(time);
		// Apache DateUtils formats in GMT, so the same instant can read differently here than from
		// formatTime.
		return DateUtils.formatDate(temp, format);
	}

	public static String getCallerCnn() {
		return CALLER_CNN;
	}

	/**
	 * 取得格式化的当前时间
	 * 
	 * @param format
	 * @return
	 */
	public static String getCurrentTime(String format) {
		return formatTime(System.currentTimeMillis(), format);
	}

	public static String getFormatCurrency(String source) {
		return getFormatCurrency(source, 1.00);
	}

	public static String getFormatCurrency(String source, double d) {
		return getFormatCurrency(new BigDecimal(source), d);
	}

	public static String getFormatCurrency(BigDecimal bigDecimal, double d) {
		// new BigDecimal(double) keeps the exact binary value of d, and rounding to two places
		// happens only in the NumberFormat. For example, "1234.5" with d = 1.00 gives "1,234.50".
		BigDecimal i = bigDecimal.multiply(new BigDecimal(d));
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.CHINA);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(i.doubleValue());
	}

	public static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// The shift and mask isolate the high nibble without sign extension. For example, byte
			// -93 (0xA3) gives "a" and then "3", so a 16-byte MD5 becomes 32 hex characters.
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

	public static String getMD5(String content) {
		String md5Str = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(content.getBytes());
			md5Str = getHashString(digest);
			Logger.logError("getMD5 contentLength:" + content.length()
					+ ", md5 = " + md5Str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This stays null only when MD5 is unavailable.
		return md5Str;
	}

	public static long getTimeWithOutTimeZoneFixed(String temp, String format) {
		long t = 0;
		try {
			// On a parse failure t stays 0, which is the same value as the epoch itself.
			t = DateUtils.parseDate(temp, new String[] { format }).getTime();
		} catch (DateParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static String getValueCardType(String cardType) {
		String text = "";
		if ("01".equals(cardType)) {
			text = "text_card_type_jieji";
		} else if ("02".equals(cardType)) {
			text = "text_card_type_daiji";
		} else if ("06".equals(cardType)) {
			text = "text_card_type_ebill";
		} else {
			// Unknown codes and null fall back to the same name as "01".
			text = "text_card_type_jieji";
		}
		return text;
	}

	/**
	 * @param context
	 * @param pathType
	 *            0表示sdcard目录，1表示data目录
	 * @return
	 */
	public static String getWorkFolder(Context context, int pathType) {
		String folder = "";
		// Only PATH_DATA selects the internal data directory. Any other value, not just
		// PATH_SDCARD, gives the external storage path, and both paths end with "/".
		if (PATH_DATA == pathType) {
			folder = Environment.getDataDirectory() + "/data/"
					+ context.getPackageName() + "/";
		} else {
			folder = Environment.getExternalStorageDirectory()
					+ "/Android/data/" + context.getPackageName() + "/";
		}
		return folder;
	}

	public static boolean isAppInstalled(Context context, String packagename) {
		try {
			context.getPackageManager().getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static boolean isNfcEnable(Context context) {
		// Below API 10 this returns false without touching NfcAdapter. A null adapter also gives
		// false.
		if (Build.VERSION.SDK_INT < 10) {
			return false;
		} else {
			NfcAdapter na = NfcAdapter.getDefaultAdapter(context);
			return na != null && na.isEnabled();
		}
	}

	public static void setCallerCnn(String cnn) {
		CALLER_CNN = cnn;
	}
}
