/*
 * Drives startPbocLoad on BlePbocManager against the e-cash server, checking the card's balance
 * and the commands that MediaEngine records in its history. One ECashServerStandIn is started for
 * the class, and its URL is put in the uptsm.ecash.url property before each test because one test
 * points the property elsewhere. The card session is closed before each test, and results are read
 * from the action_resp_code in the returned Bundle.
 */
package com.unionpay.tsm.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.unionpay.tsm.TsmTestSupport;
import com.unionpay.tsm.ble.BlePbocManager;
import com.unionpay.tsm.data.param.UPAppDownloadParam;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.server.ECashServerStandIn;
import com.unionpay.tsm.utils.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** E-cash load through BlePbocManager against the e-cash server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PbocLoadTest {

	private static ECashServerStandIn ecash;
	private BlePbocManager manager;

	@Before
	public void setUp() throws Exception {
		if (ecash == null) {
			ecash = new ECashServerStandIn();
		}
		// Reset before every test, since a test may leave the property pointing at an address that
		// does not answer.
		System.setProperty("uptsm.ecash.url", ecash.url());
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		manager = BlePbocManager.getInstance(RuntimeEnvironment.getApplication());
		MediaEngine.getInstance().close();
	}

	@Test
	public void loadAddsTheAmountToTheCardsBalance() {
		// Balances are compared as whole numbers in the card's raw units, e.g. 1500 plus 500 gives
		// 2000.
		long before = Long.parseLong(manager.getBalance("", false));
		// The history length before the load, so only commands sent by this load are searched.
		int sent = MediaEngine.getInstance().history().size();

		Bundle result = manager.startPbocLoad("000000000000000000010200", "500", "123456", "", "", "");

		assertEquals("00", result.getString("action_resp_code"));
		assertEquals(before + 500, Long.parseLong(manager.getBalance("", false)));
		// The command must be among the first 20 that the load sends.
		assertTrue(MediaEngine.getInstance().history().subList(sent, sent + 20).contains("00B2011C00"));
	}

	@Test
	public void recordsOfOrganisation0309AreSkippedAndARefusedLoadLeavesTheBalance() {
		MediaEngine card = MediaEngine.getInstance();
		int before = card.history().size();
		// This account number changes which records the load reads: of the commands sent since,
		// one read appears and two others do not.
		assertEquals("00", manager.startPbocLoad("000000000000000000030900", "100", "123456", "", "", "")
				.getString("action_resp_code"));
		List<String> sent = card.history().subList(before, card.history().size());
		assertTrue(sent.contains("00B2021C00"));
		assertFalse(sent.contains("00B2011C00"));
		assertFalse(sent.contains("00B2051C00"));

		String balance = manager.getBalance("", false);
		// Same account with a wrong PIN: the server's refusal code and text come back, and the
		// balance is untouched.
		Bundle refused = manager.startPbocLoad("000000000000000000010200", "100", "000000", "", "", "");
		assertEquals("55", refused.getString("action_resp_code"));
		assertEquals("incorrect PIN", refused.getString("action_resp_message"));
		assertEquals(balance, manager.getBalance("", false));
	}

	@Test
	public void loadFailsOnKeyExchangeGpoOrIncompleteCardData() throws Exception {
		// Nothing is expected to answer on port 1, so the key exchange fails with 20001.
		System.setProperty("uptsm.ecash.url", "http://127.0.0.1:1/");
		assertEquals("20001", manager.startPbocLoad("", "100", "123456", "", "", "")
				.getString("action_resp_code"));
		System.setProperty("uptsm.ecash.url", ecash.url());

		MediaEngine card = MediaEngine.getInstance();
		// Sending this command with the card manager AID changes the card's selection, so the load
		// stops at GPO with 20020; closing the session afterwards undoes it.
		card.transmitHex("00A4040008" + MediaEngine.CARD_MANAGER_AID);
		assertEquals("20020", manager.startPbocLoad("", "100", "123456", "", "", "")
				.getString("action_resp_code"));
		card.close();

		// Installs an application through the provider and makes it the default, so the load fails
		// with 20023 on incomplete card data.
		UPAppDownloadParam blank = new UPAppDownloadParam();
		blank.setSeId("SE-PBOC");
		blank.setAppAid("A000000333010103");
		assertEquals("0000", TsmTestSupport.startProvider().downloadApp(blank).getString("resp"));
		manager.setDefaultCard("A000000333010103");
		try {
			assertEquals("20023", manager.startPbocLoad("", "100", "123456", "", "", "")
					.getString("action_resp_code"));
		} finally {
			// Restores the debit default even when the assertion fails, so other tests see the
			// usual card.
			manager.setDefaultCard("A000000333010101");
		}
	}
}
