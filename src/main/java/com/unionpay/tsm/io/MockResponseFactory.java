/*
 * Produces fixed JSON strings for a handful of numeric message types without contacting any
 * server. Each call first blocks the calling thread for three seconds. It then builds one result
 * object, fills it with constant values, wraps it in a UPResponse and serializes the wrapper with
 * a new Gson instance. Types 40, 41, 42, 43, 47, 49 and 7 are recognized; any other value returns
 * an empty string after the same delay.
 */
package com.unionpay.tsm.io;

import com.google.gson.Gson;
import com.unionpay.tsm.data.UPAppIDVMethod;
import com.unionpay.tsm.data.UPCardTypeListItem;
import com.unionpay.tsm.data.UPUniteAppListItem;
import com.unionpay.tsm.data.io.UPResponse;
import com.unionpay.tsm.data.io.result.UPAddonPhoneAuthCodeResult;
import com.unionpay.tsm.data.io.result.UPAddonUniteAppApplyResult;
import com.unionpay.tsm.data.io.result.UPAppApplyResult;
import com.unionpay.tsm.data.io.result.UPAppCheckBinCodeResult;
import com.unionpay.tsm.data.io.result.UPSupportedCardTypeListResult;
import com.unionpay.tsm.data.io.result.UPUniteAppActiveResult;
import com.unionpay.tsm.data.io.result.UPUniteAppListResult;
import com.unionpay.tsm.utils.Logger;

public final class MockResponseFactory {

    // Builds a canned JSON response for the given message type after a simulated network delay.
    public static final String buildMockResponse(int type) {
        try {
            // The delay comes before the type is examined, so unrecognized types also wait 3000
            // ms, and a caller on the main thread is blocked for that long.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and is swallowed; Thread.sleep has already cleared
            // the interrupted status, so callers cannot observe it.
            e.printStackTrace();
        }
        // Stays empty when no case matches.
        String respJsonStr = "";
        switch (type) {
        case 40:
            Logger.logInfo("BLETEST", "mockAppCheckBinCodeResp");
            UPResponse<UPAppCheckBinCodeResult> checkBinCodeResp = new UPResponse<UPAppCheckBinCodeResult>();
            // Every case builds its result with the same two constructor arguments, "0000" and an
            // empty string; only the fields set afterwards differ.
            UPAppCheckBinCodeResult checkBinCode = new UPAppCheckBinCodeResult(
                    "0000", "");
            checkBinCode.setCardType("01");
            checkBinCode.setIssuerIcon("/resource/01.jpg");
            checkBinCode.setIssuerName("招商银行");
            checkBinCode.setTCUrl("/agreement/01.html");
            checkBinCodeResp.setBody(checkBinCode);
            // Gson serializes the whole wrapper, including the result attached by setBody.
            respJsonStr = (new Gson()).toJson(checkBinCodeResp);
            break;
        case 41:
            Logger.logInfo("BLETEST", "mockAppGetActiveCodeResp");
            UPResponse<UPAddonPhoneAuthCodeResult> activeCodeResp = new UPResponse<UPAddonPhoneAuthCodeResult>();
            UPAddonPhoneAuthCodeResult activeCode = new UPAddonPhoneAuthCodeResult(
                    "0000", "");
            activeCode.setExpireNote("300");
            activeCodeResp.setBody(activeCode);
            respJsonStr = (new Gson()).toJson(activeCodeResp);
            break;
        case 42:
            Logger.logInfo("BLETEST", "mockAppUniteCardActiveResp");
            UPResponse<UPUniteAppActiveResult> uniteActiveResp = new UPResponse<UPUniteAppActiveResult>();
            UPUniteAppActiveResult uniteActive = new UPUniteAppActiveResult(
                    "0000", "");
            uniteActive.setVerifyResult("ACCEPTED");
            uniteActiveResp.setBody(uniteActive);
            respJsonStr = (new Gson()).toJson(uniteActiveResp);
            break;
        case 43:
            Logger.logInfo("BLETEST", "mockAppGetUniteAppListResp");
            UPResponse<UPUniteAppListResult> uniteAppListResp = new UPResponse<UPUniteAppListResult>();
            UPUniteAppListResult uniteAppList = new UPUniteAppListResult(
                    "0000", "");
            // The list holds exactly one item, so Gson emits a one-element JSON array.
            UPUniteAppListItem[] uniteList = new UPUniteAppListItem[1];
            UPUniteAppListItem evpaItem = new UPUniteAppListItem();
            evpaItem.setAppAid("A0000003330101060103030000010000");
            evpaItem.setAppIcon("/resource/test01.jpg");
            evpaItem.setAppName("测试应用");
            evpaItem.setCardType("01");
            evpaItem.setMpanStatus("03");
            evpaItem.setInstanceStatus("01");
            evpaItem.setIssuerName("招商银行");
            evpaItem.setLastDigits("1601");
            evpaItem.setMpan("6259618120011600");
            evpaItem.setMpanId("123456789");
            uniteList[0] = evpaItem;
            uniteAppList.setAppList(uniteList);
            uniteAppListResp.setBody(uniteAppList);
            respJsonStr = (new Gson()).toJson(uniteAppListResp);
            break;
        case 49:
            Logger.logInfo("BLETEST", "mockGetSupportedCardTypeList");
            UPResponse<UPSupportedCardTypeListResult> cardTypeListResp = new UPResponse<UPSupportedCardTypeListResult>();
            UPSupportedCardTypeListResult cardTypeList = new UPSupportedCardTypeListResult(
                    "0000", "");
            // As above, a one-element array that serializes as a single-entry JSON list.
            UPCardTypeListItem[] cardTypeItems = new UPCardTypeListItem[1];
            UPCardTypeListItem item = new UPCardTypeListItem();
            item.setBankLogoIcon("resource/img/01.jpg");
            item.setBankName("兴业银行");
            item.setCardType("01");
            cardTypeItems[0] = item;
            cardTypeList.setCardTypeList(cardTypeItems);
            cardTypeListResp.setBody(cardTypeList);
            respJsonStr = (new Gson()).toJson(cardTypeListResp);
            break;
        case 47:
            Logger.logInfo("BLETEST", "mockUniteAppApplyResp");
            UPResponse<UPAddonUniteAppApplyResult> uniteAppApplyResp = new UPResponse<UPAddonUniteAppApplyResult>();
            UPAddonUniteAppApplyResult uniteAppApply = new UPAddonUniteAppApplyResult(
                    "0000", "");
            uniteAppApply.setAppAid("A0000003330101060103030000010000");
            uniteAppApply.setAppIcon("resource/img/01.jpg");
            uniteAppApply.setLastDigits("8888");
            // The mpan is given in masked form, and setLastDigits repeats its final four
            // characters.
            uniteAppApply.setMpan("628888*********8888");
            uniteAppApply.setMpanId("123456789");
            // A single UPAppIDVMethod is offered, with type OTPSMS.
            UPAppIDVMethod[] idvMethods = new UPAppIDVMethod[1];
            UPAppIDVMethod idvMethod = new UPAppIDVMethod();
            idvMethod.setType("OTPSMS");
            idvMethods[0] = idvMethod;
            uniteAppApply.setIdvMethods(idvMethods);
            uniteAppApplyResp.setBody(uniteAppApply);
            respJsonStr = (new Gson()).toJson(uniteAppApplyResp);
            break;
        // Type 7 is the only case without a log line, and its result carries nothing beyond the
        // constructor values.
        case 7:
            UPResponse<UPAppApplyResult> appApplyResp = new UPResponse<UPAppApplyResult>();
            UPAppApplyResult appApply = new UPAppApplyResult("0000", "");
            appApplyResp.setBody(appApply);
            respJsonStr = (new Gson()).toJson(appApplyResp);
            break;
        }
        return respJsonStr;
    }
}
