/*
 * Checks that the provider got by binding to UPTsmService runs a download, and that removeListener
 * stops a listener from receiving that job's callbacks.
 */
package com.unionpay.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unionpay.tsm.data.param.UPAppDownloadParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bound service hands out the provider, and a removed listener hears nothing. */
@RunWith(RobolectricTestRunner.class)
public class UPTsmServiceTest {

	@Test
	public void boundServiceProviderRunsAJobAndARemovedListenerHearsNothing() throws Exception {
		UPTsmProvider provider = TsmTestSupport.startProvider();
		TsmTestSupport.RecordingListener kept = new TsmTestSupport.RecordingListener();
		TsmTestSupport.RecordingListener removed = new TsmTestSupport.RecordingListener();
		provider.addListener(kept);
		provider.addListener(removed);
		// Registered and then removed before the job starts, so any event it records would come
		// from a leftover registration.
		provider.removeListener(removed);
		UPAppDownloadParam param = new UPAppDownloadParam();
		param.setSeId("SE-START");
		param.setAppAid("F00000000200");
		param.setAppVersion("01");

		// downloadApp returns its result directly, while the listener callbacks are only queued;
		// that is why the delivery step comes before the checks.
		assertEquals("0000", provider.downloadApp(param).getString("resp"));
		TsmTestSupport.deliverCallbacks();

		assertFalse(kept.events.isEmpty());
		assertTrue(removed.events.isEmpty());
	}
}
