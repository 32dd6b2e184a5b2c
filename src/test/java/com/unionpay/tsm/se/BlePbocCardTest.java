/*
 * Reads card data through the BlePbocManager singleton from the simulated card behind MediaEngine:
 * card info and balance, transaction log records and their parsing helpers, the default payment
 * application, and the SE ID. MediaEngine's session is closed before each test. The test that
 * changes the default card sets the debit application back before it ends.
 */
package com.unionpay.tsm.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.unionpay.tsm.ble.BlePbocManager;
import com.unionpay.tsm.data.UPCardInfo;
import com.unionpay.tsm.data.UPCardTransRecord;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.utils.UPTsmUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card's data read through BlePbocManager on the simulated device. */
@RunWith(RobolectricTestRunner.class)
public class BlePbocCardTest {

	/**
	 * Application IDs of the debit and credit applications on the simulated card.
	 */
	private static final String DEBIT = "A000000333010101";
	private static final String CREDIT = "A000000333010102";

	private final BlePbocManager manager = BlePbocManager
			.getInstance(RuntimeEnvironment.getApplication());

	/** Each test starts a new link session with the device. */
	@Before
	public void connect() {
		MediaEngine.getInstance().close();
	}

	@Test
	public void cardInfoHoldsPanExpiryBalanceAndCvn2() {
		UPCardInfo info = manager.getCardInfo("");
		assertEquals("6226090000000048", info.getPan());
		assertEquals("2812", info.getValidDate());
		assertEquals("123", info.getCVN2());
		// The raw balance equals getBalance(…, false), and the shown balance is that value scaled
		// by 0.01 and formatted, e.g. 000000001500 gives 15.00.
		assertEquals(manager.getBalance("", false), info.getSrcBalance());
		assertEquals(UPTsmUtils.getFormatCurrency(info.getSrcBalance(), 0.01f),
				info.getBalance());
		// With true, the raw card response is returned, ending in the status word 9000.
		assertTrue(manager.getBalance("", true).endsWith("9000"));
	}

	@Test
	public void transRecordsAreTheLogRecordsSplitByTheLogFormat() {
		UPCardTransRecord[] records = manager.getTransRecords("");
		// Each record's time and amount come out as 12 characters.
		assertEquals(10, records.length);
		for (UPCardTransRecord record : records) {
			assertEquals(12, record.getTransTime().length());
			assertEquals(12, record.getTransAmount().length());
		}
		// Pairs of tag and length in bytes: 9F4F 09, 9F02 06, 9C 01 and 9F4E 02, followed by 9000.
		HashMap<String, Integer> lengths = manager
				.parseTagLengths("9F4F099F02069C019F4E029000");
		// Fields are cut in the order of the format's tags, two hex characters per byte: 6 bytes
		// give 000000001500, 1 byte gives 00, and the 2 bytes 4142 come out as the text AB.
		HashMap<String, String> values = manager.parseLogRecord(lengths,
				manager.parseLogFormat("9F02069C019F4E02"), "000000001500" + "00"
						+ "41429000");
		assertEquals("000000001500", values.get("9F02"));
		assertEquals("00", values.get("9C"));
		assertEquals("AB", values.get("9F4E"));
		// A record that is only an error status yields an empty map instead of partial fields.
		assertTrue(manager.parseLogRecord(lengths,
				Arrays.asList("9F02", "9C", "9F4E"), "6A83").isEmpty());
	}

	@Test
	public void defaultCardIsFoundOnALaterStatusPageAndCanBeChanged() {
		assertEquals(DEBIT, manager.getDefaultAppId(""));
		assertEquals("00", manager.setDefaultCard(CREDIT).getString("action_resp_code"));
		assertEquals(CREDIT, manager.getDefaultAppId(""));
		assertEquals("00", manager.setDefaultCard(DEBIT).getString("action_resp_code"));
		assertEquals(DEBIT, manager.getDefaultAppId(""));

		// An unknown application is refused with 6A88, and the default stays the debit one.
		Bundle refused = manager.setDefaultCard("A0000003330101FF");
		assertEquals("6A88", refused.getString("action_resp_code"));
		assertEquals(DEBIT, manager.getDefaultAppId(""));
	}

	@Test
	public void seIdIsReadFromTheSecurityDomain() {
		// 32 uppercase hex characters, that is 16 bytes.
		String seId = manager.getSeId("45");
		assertEquals(32, seId.length());
		assertTrue(seId.matches("[0-9A-F]+"));
	}
}
