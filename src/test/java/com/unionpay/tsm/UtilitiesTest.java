/*
 * Exercises static helpers the way the service uses them: amount and time formatting, MD5,
 * card-type lookup, and package and folder queries in UPTsmUtils, device descriptions in
 * DeviceInfo, and parsing a canned reply from MockResponseFactory with the same fromJson that
 * parses server replies.
 */
package com.unionpay.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.unionpay.tsm.data.io.UPResponse;
import com.unionpay.tsm.data.io.result.UPUniteAppListResult;
import com.unionpay.tsm.io.MockResponseFactory;
import com.unionpay.tsm.utils.DeviceInfo;
import com.unionpay.tsm.utils.UPTsmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UPTsmUtils, DeviceInfo and the mock replies as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void utilsFormatAmountsTimesAndHashes() {
		// Grouping with commas and two decimals, so 1234.5 becomes 1,234.50; with a scale,
		// 000000010000 is 10000 × 0.01 = 100.00.
		assertEquals("1,234.50", UPTsmUtils.getFormatCurrency("1234.5"));
		assertEquals("100.00", UPTsmUtils.getFormatCurrency("000000010000", 0.01f));
		// The MD5 of "abc", returned as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", UPTsmUtils.getMD5("abc"));
		// Time 0 formats as the epoch and 60000 ms parses back from one minute past it, so neither
		// direction applies the device's time zone; text that can't be parsed gives 0 instead of
		// an exception.
		assertEquals("19700101000000", UPTsmUtils.formatTimeWithOutTimeZoneFixed(0, "yyyyMMddHHmmss"));
		assertEquals(60000, UPTsmUtils.getTimeWithOutTimeZoneFixed("19700101000100", "yyyyMMddHHmmss"));
		assertEquals(0, UPTsmUtils.getTimeWithOutTimeZoneFixed("later", "yyyyMMddHHmmss"));
		assertEquals("text_card_type_daiji", UPTsmUtils.getValueCardType("02"));
		// A null type gets text_card_type_jieji instead of an exception.
		assertEquals("text_card_type_jieji", UPTsmUtils.getValueCardType(null));

		Context context = RuntimeEnvironment.getApplication();
		// The test app's own package is installed, so it gives a known positive.
		assertTrue(UPTsmUtils.isAppInstalled(context, context.getPackageName()));
		assertFalse(UPTsmUtils.isAppInstalled(context, "no.such.app"));
		assertTrue(UPTsmUtils.getWorkFolder(context, UPTsmUtils.PATH_DATA)
				.endsWith("/data/" + context.getPackageName() + "/"));
	}

	@Test
	public void deviceInfoDescribesTheDevice() {
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		assertEquals(Build.MANUFACTURER + "_" + Build.PRODUCT, DeviceInfo.getManufacturerProduct());
		// The resolution comes as width*height, e.g. 480*800, and the MAC address comes without
		// colons.
		assertTrue(DeviceInfo.getScreenResolution().matches("\\d+\\*\\d+"));
		assertFalse(DeviceInfo.getMacAddress().contains(":"));
		assertFalse(DeviceInfo.getBatchNo().isEmpty());
		assertFalse(DeviceInfo.getSeInfo().isEmpty());
	}

	@Test
	public void mockReplyParsesAsTheServiceParsesReplies() {
		// The TypeToken keeps the generic type, so Gson builds a UPUniteAppListResult inside the
		// UPResponse instead of plain maps.
		UPResponse<UPUniteAppListResult> response = BaseTsmService.fromJson(
				MockResponseFactory.buildMockResponse(43),
				new TypeToken<UPResponse<UPUniteAppListResult>>() {
				}.getType());
		// A success that is not a continuation, with status 0000.
		assertTrue(response.isSuccess());
		assertFalse(response.isContinue());
		assertEquals("0000", response.getStatus().getStatusCode());
	}
}
