package com.unionpay.tsm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unionpay.tsm.server.TsmServerStandIn;
import com.unionpay.tsm.utils.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Starts the TSM server stand-in once, and a provider the way a host gets it from UPTsmService. */
public final class TsmTestSupport {

	private static TsmServerStandIn server;

	public static synchronized TsmServerStandIn server() throws IOException {
		if (server == null) {
			server = new TsmServerStandIn();
		}
		ServerConfig.serverUrl = server.url();
		return server;
	}

	public static UPTsmProvider startProvider() throws IOException {
		server();
		UPTsmService service = Robolectric.buildService(UPTsmService.class).create().get();
		return ((UPTsmService.LocalBinder) service.onBind(new Intent())).getProvider();
	}

	/** Runs the posted listener callbacks. */
	public static void deliverCallbacks() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A listener writing each callback as a line: "start 11 aid", "progress 11 70", ... */
	public static final class RecordingListener implements ProgressListener {

		public final List<String> events = new ArrayList<String>();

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
