package com.unionpay.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.unionpay.tsm.data.io.result.UPBaseResult;
import com.unionpay.tsm.data.param.UPAppDownloadParam;
import com.unionpay.tsm.data.param.UPGetAppInfoParam;
import com.unionpay.tsm.mediaengine.MediaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the service creates the provider, whose calls reach the server and whose listeners hear tasks. */
@RunWith(RobolectricTestRunner.class)
public class UPTsmServiceTest {

	@Test
	public void boundServiceHandsOutAProviderThatReachesTheServer() throws Exception {
		UPTsmProvider provider = TsmTestSupport.startProvider();
		UPGetAppInfoParam param = new UPGetAppInfoParam();
		param.setSeId("SE-START");
		param.setAppId("A000000333010101");
		param.setAppVersion("01");

		Bundle bundle = provider.getAppInfo(param);

		assertEquals("0000", bundle.getString("resp"));
		assertEquals("appinfoinquiry seid=SE-START appID=A000000333010101",
				((UPBaseResult) bundle.getSerializable("msg")).getStatus().getStatusDescription());
	}

	@Test
	public void listenersHearTheStartAndFinishOfATaskJob() throws Exception {
		UPTsmProvider provider = TsmTestSupport.startProvider();
		TsmTestSupport.RecordingListener listener = new TsmTestSupport.RecordingListener();
		TsmTestSupport.RecordingListener removed = new TsmTestSupport.RecordingListener();
		provider.addListener(listener);
		provider.addListener(removed);
		provider.removeListener(removed);
		UPAppDownloadParam param = new UPAppDownloadParam();
		param.setSeId("SE-START");
		param.setAppAid("F00000000200");
		param.setAppVersion("01");

		assertFalse(provider.isTaskRunning());
		assertEquals("0000", provider.downloadApp(param).getString("resp"));
		TsmTestSupport.deliverCallbacks();

		assertEquals("start 11 F00000000200", listener.events.get(0));
		assertEquals("finish 11 F00000000200", listener.events.get(listener.events.size() - 1));
		assertTrue(removed.events.isEmpty());
		assertEquals("3031", MediaEngine.getInstance().appletData("F00000000200"));
	}
}
