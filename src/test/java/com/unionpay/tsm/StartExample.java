package com.unionpay.tsm;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.unionpay.tsm.data.param.UPAddonCheckBinCodeParam;
import com.unionpay.tsm.server.TsmServerStandIn;
import com.unionpay.tsm.utils.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, run in Robolectric: README's start command. Starts the TSM server
 * stand-in, points the server URL at it, binds UPTsmService and asks whether a card is supported.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		TsmServerStandIn server = new TsmServerStandIn();
		ServerConfig.serverUrl = server.url();
		UPTsmService service = Robolectric.buildService(UPTsmService.class).create().get();
		UPTsmProvider provider = ((UPTsmService.LocalBinder) service.onBind(new Intent())).getProvider();

		UPAddonCheckBinCodeParam param = new UPAddonCheckBinCodeParam();
		param.setSeId("SE-EXAMPLE");
		param.setPackageName("com.example.wallet");
		param.setHostPacakageName("com.example.wallet");
		param.setHostHash("00");
		param.setSPan(System.getProperty("pan", "6226090000000048"));
		Bundle bundle = provider.addonCheckBinCode(param);

		System.out.println(bundle);
		System.out.println("resp=" + bundle.getString("resp") + " msg="
				+ new Gson().toJson(bundle.get("msg")));
		server.stop();
	}
}
