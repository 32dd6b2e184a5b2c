package com.unionpay.tsm.se;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.unionpay.tsm.ble.BlePbocManager;
import com.unionpay.tsm.server.ECashServerStandIn;
import com.unionpay.tsm.utils.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: e-cash load through BlePbocManager against the e-cash server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PbocLoadTest {

	private static ECashServerStandIn ecash;
	private BlePbocManager manager;

	@Before
	public void setUp() throws Exception {
		if (ecash == null) {
			ecash = new ECashServerStandIn();
		}
		System.setProperty("uptsm.ecash.url", ecash.url());
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		manager = BlePbocManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loadAddsTheAmountToTheCardsBalance() {
		long before = Long.parseLong(manager.getBalance("", false));

		Bundle result = manager.startPbocLoad("0000000000000000000102", "500", "123456", "", "", "");

		assertEquals("00", result.getString("action_resp_code"));
		assertEquals(before + 500, Long.parseLong(manager.getBalance("", false)));
	}
}
