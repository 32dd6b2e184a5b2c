/*
 * Runs the jobs that drive APDU exchanges, using MediaEngine's simulated card as the SE. Results
 * are checked on the card through appletData and history, and in the events the listener records.
 * Listener events arrive only when TsmTestSupport.deliverCallbacks runs, so tests call it before
 * reading events. The last two tests build their own UPTsmProvider around a wrapping SecureElement
 * or a silent one, so they can observe a job while it runs.
 */
package com.unionpay.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.Gson;
import com.unionpay.tsm.ble.BlePbocManager;
import com.unionpay.tsm.data.UPCardHolderInfo;
import com.unionpay.tsm.data.io.result.UPInfoCompareResult;
import com.unionpay.tsm.data.param.*;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.se.SecureElement;
import com.unionpay.tsm.server.TsmServerStandIn;
import com.unionpay.tsm.utils.UPTsmMessageFactory;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The APDU-task jobs, run on the simulated card through the provider. */
@RunWith(RobolectricTestRunner.class)
public class TsmTaskJobsTest {

	private static final String SE = "SE-TASK";
	/**
	 * Obtained from getInstance; tests read applet data and the command history from it.
	 */
	private final MediaEngine card = MediaEngine.getInstance();
	private UPTsmProvider provider;
	private TsmServerStandIn server;
	/**
	 * Records callbacks as text such as "start 11 F0000000A1". The number differs by job: 11 for
	 * downloadApp, 29 for addonDownloadApp, and 6 on the failed delete.
	 */
	private TsmTestSupport.RecordingListener listener = new TsmTestSupport.RecordingListener();

	@Before
	public void setUp() throws Exception {
		provider = TsmTestSupport.startProvider();
		server = TsmTestSupport.server();
		provider.addListener(listener);
	}

	private Bundle download(String aid) {
		UPAppDownloadParam param = new UPAppDownloadParam();
		param.setSeId(SE);
		param.setAppAid(aid);
		// Every download through this helper uses version 01.
		param.setAppVersion("01");
		return provider.downloadApp(param);
	}

	private Bundle delete(String aid) {
		UPAppDeleteParam param = new UPAppDeleteParam();
		param.setSeId(SE);
		param.setAppAid(aid);
		param.setCardHolderInfo(new UPCardHolderInfo());
		return provider.deleteApp(param);
	}

	/**
	 * The AID goes in as the ssid and the command as the sign.
	 */
	private Bundle execute(String aid, String command) {
		UPAddonExecuteCmdParam param = new UPAddonExecuteCmdParam();
		param.setSsid(aid);
		param.setSign(command);
		return provider.addonExecuteCmd(param);
	}

	@Test
	public void downloadInstallsTheAppletWithProgressAndAnInstalledOneFinishesAt0090() {
		assertEquals("0000", download("F0000000A1").getString("resp"));
		UPAddonAppDownloadParam addon = new UPAddonAppDownloadParam();
		addon.setSeId(SE);
		addon.setAppAid("F0000000A2");
		addon.setAppVersion("02");
		assertEquals("0000", provider.addonDownloadApp(addon).getString("resp"));
		// Events are read only after the pending callbacks have been delivered.
		TsmTestSupport.deliverCallbacks();

		assertEquals("3031", card.appletData("F0000000A1"));
		assertEquals("3032", card.appletData("F0000000A2"));
		List<String> events = listener.events;
		assertEquals("start 11 F0000000A1", events.get(0));
		// Progress has to reach 70 before 100, and 100 before the finish event.
		assertTrue(events.indexOf("progress 11 70") < events.indexOf("progress 11 100"));
		assertTrue(events.indexOf("progress 11 100") < events.indexOf("finish 11 F0000000A1"));
		assertTrue(events.contains("finish 29 F0000000A2"));

		listener.events.clear();
		// Downloading an applet that is already installed returns 0090 instead of 0000 and still
		// ends with a finish event.
		assertEquals("0090", download("F0000000A1").getString("resp"));
		TsmTestSupport.deliverCallbacks();
		assertEquals("finish 11 F0000000A1", events.get(events.size() - 1));
	}

	@Test
	public void deleteRemovesTheAppletAndOnlyABlockedTaskFailureEndsTheJob() {
		download("F0000000A3");
		assertEquals("0000", delete("F0000000A3").getString("resp"));
		assertNull(card.appletData("F0000000A3"));

		download("F0000000A4");
		// A locked applet can still be deleted through addonDeleteApp.
		assertEquals("0000", execute("F0000000A4", "lock").getString("resp"));
		UPAddonAppDeleteParam addon = new UPAddonAppDeleteParam();
		addon.setSeId(SE);
		addon.setAppAid("F0000000A4");
		addon.setCardHolderInfo(new UPCardHolderInfo());
		assertEquals("0000", provider.addonDeleteApp(addon).getString("resp"));
		assertNull(card.appletData("F0000000A4"));

		// Only the commands sent during the failing delete are inspected.
		int before = card.history().size();
		Bundle failed = delete("F0000000AF");
		// resp carries 3001, and msg contains the APDU 80E40000 that failed.
		assertEquals("3001", failed.getString("resp"));
		assertTrue(failed.getString("msg").contains("80E40000"));
		List<String> sent = card.history().subList(before, card.history().size());
		assertTrue(sent.contains("00A4040005F0000000AF"));
		// The command with the AID was sent but 80E2800000 was not, so the job stops at the failed
		// command; its error event carries 6 and 3001.
		assertFalse(sent.contains("80E2800000"));
		TsmTestSupport.deliverCallbacks();
		assertEquals("error 6 3001", listener.events.get(listener.events.size() - 1));
	}

	@Test
	public void updateWritesTheAppletsData() {
		download("F0000000A5");
		UPAppDataUpdateParam update = new UPAppDataUpdateParam();
		update.setSeId(SE);
		update.setAppAid("F0000000A5");
		update.setAppVersion("07");
		// Each update leaves applet data that changes with the version passed, as the checks for
		// 07 and 08 show.
		assertEquals("0000", provider.updateAppData(update).getString("resp"));
		assertEquals("3037", card.appletData("F0000000A5"));
		UPAddonAppDataUpdateParam addon = new UPAddonAppDataUpdateParam();
		addon.setSeId(SE);
		addon.setAppAid("F0000000A5");
		addon.setAppVersion("08");
		assertEquals("0000", provider.addonUpdateAppData(addon).getString("resp"));
		assertEquals("3038", card.appletData("F0000000A5"));
	}

	@Test
	public void compareKeepsTheCallersSeIdAndResolvesAnAliasOnceRead() {
		UPInfoCompareParam byId = new UPInfoCompareParam();
		byId.setSeID("SE-OWN");
		Bundle bundle = provider.compareInfo(byId);
		assertEquals("0000", bundle.getString("resp"));
		// Given an SE id, the result carries the caller's id unchanged.
		assertEquals("SE-OWN", ((UPInfoCompareResult) bundle.getSerializable("msg")).getSeId());

		UPAddonInfoCompareParam byAlias = new UPAddonInfoCompareParam();
		byAlias.setSeIDAlias("13800000001");
		byAlias.setSeIDAliasType("01");
		// Given only an alias, the first compare returns no SE id. The second returns what
		// BlePbocManager reports for "45", so the id is resolved only after the first call.
		assertNull(((UPInfoCompareResult) provider.addonCompareInfo(byAlias).getSerializable("msg")).getSeId());
		String seId = ((UPInfoCompareResult) provider.addonCompareInfo(byAlias).getSerializable("msg")).getSeId();
		assertEquals(BlePbocManager.getInstance(RuntimeEnvironment.getApplication()).getSeId("45"), seId);
	}

	@Test
	public void bleKeyExchangeReturnsTheServersKeyAndKeepsTheChannelVector() {
		UPBleKeyExchangeParam param = new UPBleKeyExchangeParam();
		param.setSeId(SE);
		Bundle bundle = provider.bleKeyExchange(param);
		assertEquals("0000", bundle.getString("resp"));
		// The returned key is 32 uppercase hex characters, which is 16 bytes.
		assertTrue(bundle.getString("bleSessionKey").matches("[0-9A-F]{32}"));

		String externalAuthenticate = "";
		for (String command : card.history()) {
			// Keeps the last command sent with that header.
			externalAuthenticate = command.startsWith("8482000010") ? command : externalAuthenticate;
		}
		// Hex characters 26 to 41 of that command, which are 8 bytes, must equal the vector held
		// by UPTsmMessageFactory.
		assertEquals(externalAuthenticate.substring(26, 42), UPTsmMessageFactory.getTriDESVector());
	}

	@Test
	public void uniteCardIsDownloadedAndDeleted() {
		// Enrols a unite card on SE-TASK, then lists it to learn the AID that the download
		// installs.
		String mpanId = TsmTestSupport.enrolUniteCard(provider, server, SE);
		UPAddonGetAppListParam list = new UPAddonGetAppListParam();
		list.setSeId(SE);
		String aid = new Gson().toJsonTree(provider.addonGetAppList(list).getSerializable("msg"))
				.getAsJsonObject().getAsJsonArray("appList").get(0).getAsJsonObject().get("appAid").getAsString();
		UPAddonUniteAppDownloadParam download = new UPAddonUniteAppDownloadParam();
		download.setSeId(SE);
		download.setmPanId(mpanId);
		// Download and delete are addressed by mpanId, not by AID.
		assertEquals("0000", provider.addonUniteDownloadApp(download).getString("resp"));
		assertEquals("3031", card.appletData(aid));

		UPAddonUniteAppDeleteParam delete = new UPAddonUniteAppDeleteParam();
		delete.setSeId(SE);
		delete.setMpanId(mpanId);
		assertEquals("0000", provider.addonUniteDeleteApp(delete).getString("resp"));
		assertNull(card.appletData(aid));
	}

	@Test
	public void progressReachesTheListenersWhileAJobRunsOnAnotherThread() throws Exception {
		final CountDownLatch inTask = new CountDownLatch(1);
		final boolean[] heardDuringTask = { false };
		// A second provider wraps the card. Its first transmitHex releases the latch and then
		// spins for up to five seconds until the listener has heard the job's start event. This
		// holds the job inside an SE call while the test thread delivers callbacks.
		final UPTsmProvider worker = new UPTsmProvider(RuntimeEnvironment.getApplication(), new SecureElement() {
			@Override
			public String transmitHex(String apdu) {
				if (inTask.getCount() > 0) {
					inTask.countDown();
					long end = System.currentTimeMillis() + 5000;
					while (!heardDuringTask[0] && System.currentTimeMillis() < end) {
						heardDuringTask[0] = listener.events.contains("start 11 F0000000A7");
					}
				}
				return card.transmitHex(apdu);
			}

			@Override
			public byte[] transmit(byte[] apdu) {
				return card.transmit(apdu);
			}

			@Override
			public void closeChannel() {
				card.closeChannel();
			}
		});
		worker.addListener(listener);
		final UPAppDownloadParam param = new UPAppDownloadParam();
		param.setSeId(SE);
		param.setAppAid("F0000000A7");
		Thread job = new Thread() {
			@Override
			public void run() {
				worker.downloadApp(param);
			}
		};
		job.start();
		// Waits until the job is inside the SE call before delivering callbacks.
		assertTrue(inTask.await(10, TimeUnit.SECONDS));
		// Callbacks are delivered repeatedly while the job thread lives. Without this the spin
		// would end only by timeout, and the final assertion would fail.
		while (job.isAlive()) {
			TsmTestSupport.deliverCallbacks();
			job.join(10);
		}
		assertTrue(heardDuringTask[0]);
	}

	@Test
	public void aJobRunsAsATaskAndFailsWith10020WhenTheSeGivesNoAnswer() {
		final boolean[] runningDuringJob = { false };
		// The array lets the anonymous SE refer to the provider it is passed to.
		final UPTsmProvider[] silent = new UPTsmProvider[1];
		silent[0] = new UPTsmProvider(RuntimeEnvironment.getApplication(), new SecureElement() {
			@Override
			public String transmitHex(String apdu) {
				runningDuringJob[0] = silent[0].isTaskRunning();
				// An empty answer makes the download fail with 10020.
				return "";
			}

			@Override
			public byte[] transmit(byte[] apdu) {
				return new byte[0];
			}

			@Override
			public void closeChannel() {
			}
		});
		UPAppDownloadParam param = new UPAppDownloadParam();
		param.setSeId(SE);
		param.setAppAid("F0000000A6");
		assertEquals("10020", silent[0].downloadApp(param).getString("resp"));
		// isTaskRunning is true while the SE is being called and false once the job returns.
		assertTrue(runningDuringJob[0]);
		assertFalse(silent[0].isTaskRunning());
	}
}
