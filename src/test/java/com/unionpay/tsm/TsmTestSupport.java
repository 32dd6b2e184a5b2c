/*
 * Shared fixtures for the tests: one TsmServerStandIn started on first use with its URL written
 * into ServerConfig, a UPTsmProvider got by creating UPTsmService under Robolectric and binding to
 * it, a helper that enrols and activates a co-branded card through that provider, and a listener
 * that records callbacks as text. server() or startProvider() must run before the provider talks
 * to the server, and deliverCallbacks() must run before a RecordingListener is read, since its
 * callbacks wait on the main looper until then.
 */
package com.unionpay.tsm;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.unionpay.tsm.data.UPDebitAccountInfo;
import com.unionpay.tsm.data.param.UPAddonGetActiveCodeParam;
import com.unionpay.tsm.data.param.UPAddonUniteAppApplyParam;
import com.unionpay.tsm.data.param.UPAddonUniteCardActiveParam;
import com.unionpay.tsm.server.TsmServerStandIn;
import com.unionpay.tsm.utils.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/** Starts the TSM server stand-in once, and a provider the way a host gets it from UPTsmService. */
public final class TsmTestSupport {

	private static TsmServerStandIn server;

	public static synchronized TsmServerStandIn server() throws IOException {
		// Created on the first call and reused after that; the method is synchronized so two
		// callers can't each start a server.
		if (server == null) {
			server = new TsmServerStandIn();
		}
		// Set on every call, not only at creation, so a test that changed serverUrl has it pointed
		// back at this server.
		ServerConfig.serverUrl = server.url();
		return server;
	}

	public static UPTsmProvider startProvider() throws IOException {
		server();
		// Robolectric runs onCreate; onBind with an empty Intent returns the LocalBinder, which
		// hands out the provider as a bound host would receive it.
		UPTsmService service = Robolectric.buildService(UPTsmService.class).create().get();
		return ((UPTsmService.LocalBinder) service.onBind(new Intent())).getProvider();
	}

	/** Enrols the debit card on an SE as a co-branded card (47) and verifies it by SMS code (41, 42). */
	public static String enrolUniteCard(UPTsmProvider provider, TsmServerStandIn server, String seId) {
		UPAddonUniteAppApplyParam apply = new UPAddonUniteAppApplyParam();
		apply.setSeId(seId);
		apply.setCardType("01");
		apply.setPhoneNo("13800000000");
		apply.setTncStatus("accepted");
		UPDebitAccountInfo debit = new UPDebitAccountInfo();
		debit.setPan("6226090000000048");
		debit.setPin("123456");
		apply.setDebitAccountInfo(debit);
		Bundle enrolled = provider.addonUniteApplyApp(apply);
		// The response's msg is the assertion message, so a resp other than 0000 reports why it
		// failed.
		assertEquals(enrolled.getString("msg"), "0000", enrolled.getString("resp"));
		// msg is an untyped Serializable; Gson turns it into a JSON tree so that mpanId can be
		// read by name.
		String mpanId = new Gson().toJsonTree(enrolled.getSerializable("msg")).getAsJsonObject()
				.get("mpanId").getAsString();

		UPAddonGetActiveCodeParam challenge = new UPAddonGetActiveCodeParam();
		challenge.setSeId(seId);
		challenge.setMPanId(mpanId);
		assertEquals("0000", provider.addonGetActiveCode(challenge).getString("resp"));
		// The server records each SMS it sends, and the newest one holds the code for this
		// challenge.
		List<String> sms = server.sentSms();
		UPAddonUniteCardActiveParam active = new UPAddonUniteCardActiveParam();
		active.setMPanId(mpanId);
		// Takes the text between the first and second colon, so an SMS reading "x:123456" yields
		// "123456".
		active.setActiveCode(sms.get(sms.size() - 1).split(":")[1]);
		Bundle verified = provider.addonUniteActivateCard(active);
		assertEquals("ACCEPTED", new Gson().toJsonTree(verified.getSerializable("msg")).getAsJsonObject()
				.get("verifyResult").getAsString());
		return mpanId;
	}

	/** Runs the posted listener callbacks. */
	public static void deliverCallbacks() {
		// Idling the main looper runs the tasks queued on it on the calling thread, so the
		// recorded events are complete afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A listener writing each callback as a line: "start 11 aid", "progress 11 70", ... */
	public static final class RecordingListener implements ProgressListener {

		/**
		 * A synchronized list, so adds from a callback and reads from the test don't interleave;
		 * only whichApi plus the AID, progress value or resp of each callback are kept.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onStart(int whichApi, String appAid, String appName) {
			events.add("start " + whichApi + " " + appAid);
		}

		@Override
		public void onProgress(int whichApi, int progress) {
			events.add("progress " + whichApi + " " + progress);
		}

		@Override
		public void onError(int whichApi, String appAid, String appName, String resp, String msg) {
			events.add("error " + whichApi + " " + resp);
		}

		@Override
		public void onFinish(int whichApi, String appAid, String appName) {
			events.add("finish " + whichApi + " " + appAid);
		}
	}
}
