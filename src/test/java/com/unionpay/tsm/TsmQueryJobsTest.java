/*
 * Runs the request-and-reply jobs of UPTsmProvider against TsmServerStandIn and checks each
 * Bundle. resp holds the code, "0000" on success, and msg holds either a result object or an error
 * text. Most checks compare the returned status description, so they fix which endpoint each job
 * reaches and which field carries each parameter. The tests also touch static state that lasts
 * across calls: the session key in UPTsmMessageFactory and ServerConfig.serverUrl. The last test
 * points that URL at servers that fail.
 */
package com.unionpay.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.tsm.data.UPAccountInfo;
import com.unionpay.tsm.data.UPCardHolderInfo;
import com.unionpay.tsm.data.UPCreditAccountInfo;
import com.unionpay.tsm.data.UPDebitAccountInfo;
import com.unionpay.tsm.data.io.result.UPBaseResult;
import com.unionpay.tsm.data.param.*;
import com.unionpay.tsm.se.ByteCodec;
import com.unionpay.tsm.server.TsmServerStandIn;
import com.unionpay.tsm.utils.ServerConfig;
import com.unionpay.tsm.utils.UPTsmMessageFactory;

import java.net.InetSocketAddress;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The plain TSM jobs through the provider, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TsmQueryJobsTest {

	/**
	 * Default SE id; several expected descriptions contain it.
	 */
	private static final String SE = "SE-QUERY";
	private UPTsmProvider provider;
	private TsmServerStandIn server;

	/**
	 * Gets a provider and the server handle from TsmTestSupport before each test.
	 */
	@Before
	public void setUp() throws Exception {
		provider = TsmTestSupport.startProvider();
		server = TsmTestSupport.server();
	}

	private static String ok(Bundle bundle) {
		// On failure msg carries the error text, which becomes the assertion message. On success
		// msg must be a UPBaseResult, or the cast fails.
		assertEquals(bundle.getString("msg"), "0000", bundle.getString("resp"));
		return ((UPBaseResult) bundle.getSerializable("msg")).getStatus().getStatusDescription();
	}

	private static JsonObject body(Bundle bundle) {
		assertEquals(bundle.getString("msg"), "0000", bundle.getString("resp"));
		// Turns the result object into JSON so tests can read fields such as cardType by name.
		return new Gson().toJsonTree(bundle.getSerializable("msg")).getAsJsonObject();
	}

	@Test
	public void sessionKeyIsExchangedAgainAfterTheServerForgetsIt() {
		UPGetSeAppListParam param = new UPGetSeAppListParam();
		param.setSeId(SE);
		// The first call sets up a session key, which is read right after.
		ok(provider.getSeAppList(param));
		String key = UPTsmMessageFactory.getTSMSessionKey();
		// The server drops its side of the session. The next call must still succeed and the key
		// must change, so a lost session has to lead to a new exchange rather than an error.
		server.expireSession();

		assertEquals("seapplistinquiry appAidList=" + SE, ok(provider.getSeAppList(param)));
		assertNotEquals(key, UPTsmMessageFactory.getTSMSessionKey());
	}

	@Test
	public void addonInitAndDeviceChecks() {
		UPAddonInitParam init = new UPAddonInitParam();
		init.setPackageName("com.wallet");
		init.setHostPacakageName("com.host");
		init.setHostHash("AB12");
		// initAddon is static and puts the host package in msg; an empty host package is refused
		// with 1001 "missing caller".
		Bundle bundle = BaseTsmService.initAddon(init);
		assertEquals("0000", bundle.getString("resp"));
		assertEquals("initialised for com.host", bundle.getSerializable("msg"));
		init.setHostPacakageName("");
		bundle = BaseTsmService.initAddon(init);
		assertEquals("1001 missing caller", bundle.getString("resp") + " " + bundle.getString("msg"));

		assertEquals("0000", BaseTsmService.checkDeviceModel().getString("resp"));
		assertEquals("0000", BaseTsmService.getSupportedDevices().getString("resp"));
		// ShadowBuild changes Build.MODEL, so the model check reads the current model and rejects
		// an unknown one with 10017.
		ShadowBuild.setModel("Unknown Phone");
		assertEquals("10017", BaseTsmService.checkDeviceModel().getString("resp"));
	}

	@Test
	public void catalogueJobs() {
		UPGetAppListParam list = new UPGetAppListParam();
		list.setSeID(SE);
		// Each expected text names an endpoint, then field names and the values the test passed.
		// For example, setKeyWords("metro") must come back as saveFlag=metro on appsearch, so
		// changing how a parameter is sent breaks these checks.
		assertEquals("applistinquiry category=" + SE, ok(provider.getAppList(list)));
		UPGetAppInfoParam info = new UPGetAppInfoParam();
		info.setSeId(SE);
		info.setAppId("A01");
		assertEquals("appinfoinquiry seid=SE-QUERY appID=A01", ok(provider.getAppInfo(info)));
		UPAppSearchParam search = new UPAppSearchParam();
		search.setSeId(SE);
		search.setKeyWords("metro");
		assertEquals("appsearch clientVersion=SE-QUERY saveFlag=metro", ok(provider.searchApps(search)));
		// The menu config job takes no parameter, and only success is checked.
		ok(provider.getMenuConfig());
		UPAddonGetAppListParam host = new UPAddonGetAppListParam();
		host.setSeId(SE);
		host.setHostPackageName("com.host");
		assertEquals("ese/widget/seapplist appType|seappStatus=SE-QUERY", ok(provider.getHostAppList(host)));
		UPAddonGetAppDetailParam detail = new UPAddonGetAppDetailParam();
		detail.setAppAid("A02");
		// The detail request sets only the AID, with no SE id.
		assertEquals("ese/widget/seappdetail objectType=A02", ok(provider.addonGetAppDetail(detail)));
		UPAddonGetAssociatedAppParam associated = new UPAddonGetAssociatedAppParam();
		associated.setSeId(SE);
		associated.setPan("6226090000000048");
		assertEquals("ese/widget/scancard srcAppAid=SE-QUERY phoneType=6226090000000048",
				ok(provider.addonGetAssociatedApp(associated)));
	}

	@Test
	public void seAppAndApplyLists() {
		UPGetSeAppInfoParam seApp = new UPGetSeAppInfoParam();
		seApp.setSeId(SE);
		seApp.setAppAid("A03");
		assertEquals("seappinfoinquiry state=SE-QUERY seid=A03", ok(provider.getSeAppInfo(seApp)));
		UPAddonGetSeAppListParam addonSeApps = new UPAddonGetSeAppListParam();
		addonSeApps.setSeId(SE);
		// The addon variants of the SE app list and the apply list are only checked for success.
		ok(provider.addonGetSeAppList(addonSeApps));
		UPGetApplyListParam applies = new UPGetApplyListParam();
		applies.setSeId(SE);
		assertEquals("seappapplylistinquiry CPLCData|appIDs=SE-QUERY", ok(provider.getApplyList(applies)));
		UPAddonGetApplyListParam addonApplies = new UPAddonGetApplyListParam();
		addonApplies.setSeId(SE);
		ok(provider.addonGetApplyList(addonApplies));
		UPHideApplyParam hide = new UPHideApplyParam();
		hide.setApplyId(12);
		// Apply ids are passed as an int and come back inside the text.
		assertEquals("apply 12 hidden", ok(provider.hideApply(hide)));
		UPAddonHideApplyParam addonHide = new UPAddonHideApplyParam();
		addonHide.setApplyId(13);
		assertEquals("apply 13 hidden", ok(provider.addonHideApply(addonHide)));
	}

	@Test
	public void applyWithDebitCreditOrNoAccount() {
		UPAppApplyParam param = new UPAppApplyParam();
		param.setSeId(SE);
		param.setAppAid("A04");
		param.setCardHolderInfo(new UPCardHolderInfo());
		param.setAccountInfo(new UPAccountInfo());
		// Empty account info alone gives the case with no account.
		assertEquals("A04 applied without account", ok(provider.applyApp(param)));
		UPCreditAccountInfo credit = new UPCreditAccountInfo();
		credit.setPan("6259580000000022");
		credit.setCvn2("456");
		credit.setExpiryDate("2901");
		param.setCreditAccountInfo(credit);
		assertEquals("A04 applied with credit account 6259580000000022", ok(provider.applyApp(param)));
		UPDebitAccountInfo debit = new UPDebitAccountInfo();
		debit.setPan("6226090000000048");
		debit.setPin("123456");
		// The credit info stays set, so when both kinds are present the debit account decides the
		// outcome.
		param.setDebitAccountInfo(debit);
		assertEquals("A04 applied with debit account 6226090000000048", ok(provider.applyApp(param)));

		UPAddonAppDownloadApplyParam addon = new UPAddonAppDownloadApplyParam();
		addon.setSeId(SE);
		addon.setAppAid("A05");
		addon.setCardHolderInfo(new UPCardHolderInfo());
		addon.setDebitAccountInfo(debit);
		// A PIN of 000000 makes the addon apply fail with 2003, and msg is then the error text
		// rather than a result object.
		debit.setPin("000000");
		Bundle refused = provider.addonApplyAppDownload(addon);
		assertEquals("2003", refused.getString("resp"));
		assertEquals("incorrect PIN", refused.getString("msg"));
	}

	@Test
	public void smsCodeTransElementsAccountInfoAndMetroSync() {
		UPPhoneAuthCodeParam sms = new UPPhoneAuthCodeParam();
		sms.setAppAid("A06");
		sms.setMsisdn("13912345678");
		assertEquals("code sent to 13912345678", ok(provider.getPhoneAuthCode(sms)));
		UPAddonPhoneAuthCodeParam addonSms = new UPAddonPhoneAuthCodeParam();
		addonSms.setAppAid("A06");
		addonSms.setMsisdn("13912345679");
		ok(provider.addonGetPhoneAuthCode(addonSms));
		// The server records each SMS as "msisdn:code". The last one must carry the addon
		// request's number and a six-digit code.
		List<String> sent = server.sentSms();
		assertTrue(sent.get(sent.size() - 1).matches("13912345679:\\d{6}"));

		UPGetTransElementsParam elements = new UPGetTransElementsParam();
		elements.setAppAid("A07");
		elements.setTransType("load");
		assertEquals("transeleinquiry aid=A07 transType=load", ok(provider.getTransElements(elements)));
		UPAddonGetTransElementsParam addonElements = new UPAddonGetTransElementsParam();
		addonElements.setAppAid("A07");
		addonElements.setTransType("load");
		ok(provider.addonGetTransElements(addonElements));
		UPAccountInfoInquiryParam account = new UPAccountInfoInquiryParam();
		account.setAppAid("A08");
		account.setTransferInPan("6226090000000048");
		assertEquals("accountinfoinquiry seid=A08 appID=6226090000000048", ok(provider.inquireAccountInfo(account)));
		UPAddonGetAccountInfoParam addonAccount = new UPAddonGetAccountInfoParam();
		addonAccount.setAppAid("A08");
		addonAccount.setTransferInPan("6226090000000048");
		ok(provider.addonGetAccountInfo(addonAccount));
		UPMetorStationDataSyncParam metro = new UPMetorStationDataSyncParam();
		metro.setClientSideMaxVer(3);
		// Metro sync sends the client's highest version, 3 here; only success is checked.
		ok(provider.syncMetroStationData(metro));
	}

	@Test
	public void uniteCardIsCheckedEnrolledVerifiedAndListed() {
		UPAddonCheckBinCodeParam check = new UPAddonCheckBinCodeParam();
		check.setSPan("6226090000000048");
		// This card number is expected to give cardType 01, and the server lists two supported
		// card types.
		assertEquals("01", body(provider.addonCheckBinCode(check)).get("cardType").getAsString());
		UPAddonGetSupportedCardTypeListParam banks = new UPAddonGetSupportedCardTypeListParam();
		banks.setSeId(SE);
		assertEquals(2, body(provider.addonGetSupportedCardTypes(banks)).getAsJsonArray("cardTypeList").size());
		UPAddonGetBankAgreementParam agreement = new UPAddonGetBankAgreementParam();
		agreement.setSeId(SE);
		agreement.setIssuerId("Test Bank");
		ok(provider.addonGetBankAgreement(agreement));

		// enrolUniteCard prepares a unite card on SE-UNITE-Q and returns its mpanId, which the
		// later list must show.
		String mpanId = TsmTestSupport.enrolUniteCard(provider, server, "SE-UNITE-Q");
		UPAddonUniteAppApplyParam credit = new UPAddonUniteAppApplyParam();
		credit.setSeId("SE-UNITE-Q");
		credit.setCardType("02");
		credit.setPhoneNo("13800000000");
		credit.setTncStatus("accepted");
		UPCreditAccountInfo account = new UPCreditAccountInfo();
		account.setPan("6259580000000022");
		account.setCvn2("456");
		account.setExpiryDate("2901");
		credit.setCreditAccountInfo(account);
		// A credit apply returns the last four digits of the card number, here 0022.
		assertEquals("0022", body(provider.addonUniteApplyApp(credit)).get("lastDigits").getAsString());
		UPAddonUniteAppApplyParam other = new UPAddonUniteAppApplyParam();
		other.setSeId(SE);
		other.setCardType("03");
		other.setDebitAccountInfo(new UPDebitAccountInfo());
		// Card type 03 with empty debit info is refused with 1001.
		assertEquals("1001", provider.addonUniteApplyApp(other).getString("resp"));

		UPAddonGetAppListParam list = new UPAddonGetAppListParam();
		list.setSeId("SE-UNITE-Q");
		// The first listed app must be the enrolled card, with its mpanId and mpanStatus 02.
		JsonObject item = body(provider.addonGetAppList(list)).getAsJsonArray("appList").get(0).getAsJsonObject();
		assertEquals(mpanId, item.get("mpanId").getAsString());
		assertEquals("02", item.get("mpanStatus").getAsString());
	}

	@Test
	public void failuresReachTheCallerWithTheirCodes() throws Exception {
		UPGetAppInfoParam info = new UPGetAppInfoParam();
		info.setSeId(SE);
		// Without an appID the job fails with 1001 "missing appID" before any request is made.
		Bundle missing = provider.getAppInfo(info);
		assertEquals("1001", missing.getString("resp"));
		assertEquals("missing appID", missing.getString("msg"));

		info.setAppId("A09");
		// Nothing is expected to listen on local port 1, so the connection fails, which is
		// reported as 10001.
		ServerConfig.serverUrl = "http://127.0.0.1:1/";
		assertEquals("10001", provider.getAppInfo(info).getString("resp"));

		// The key is read before switching servers so the local server below can encrypt with the
		// provider's current session key.
		final byte[] key = ByteCodec.hexToBytes(UPTsmMessageFactory.getTSMSessionKey());
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				try {
					Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
					// The reply is an HTML page encrypted under DESede/CBC with a zero IV and the
					// session key. Only its content differs from a well-formed reply, and the job
					// must answer 10016.
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
					byte[] reply = cipher.doFinal("<html>maintenance</html>".getBytes("UTF-8"));
					exchange.sendResponseHeaders(200, reply.length);
					exchange.getResponseBody().write(reply);
				} catch (java.security.GeneralSecurityException e) {
					// Any cipher failure turns into a 500 with no body.
					exchange.sendResponseHeaders(500, -1);
				}
				exchange.close();
			}
		});
		garbage.start();
		// Port 0 chose a free port, so the URL uses the port actually bound.
		ServerConfig.serverUrl = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/";
		assertEquals("10016", provider.getAppInfo(info).getString("resp"));
		garbage.stop(0);
	}
}
