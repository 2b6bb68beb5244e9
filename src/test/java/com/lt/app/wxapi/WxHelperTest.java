/*
 * Robolectric tests that drive WxHelper against the WeChat class on the test device and check the
 * code and message each call hands to its callback. WeChat.install makes WeChat present at a
 * chosen API level. WeChat.answer replies to the newest request the SDK sent. WeChat.reply and
 * WeChat.show push responses or shown messages into the app's entry activities. The shared
 * callback keeps only the last result, which assertResult compares.
 */
package com.lt.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lt.app.App;
import com.ssense.R;
import com.tencent.mm.WeChat;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WxHelperTest {
    /**
     * The API level passed to WeChat.install; one below it, openCustomerServiceChat is expected to
     * report WeChat as unsupported.
     */
    private static final int API = Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT;
    /**
     * Start of the message WeChat shows for a subscribe answer with template t1 and scene 7; tests
     * append ret and action to it to fake a rejection or a failure.
     */
    private static final String SUBSCRIBE = "weixin://subscribemessage?wx_internal_resptype=subscribemessage&template_id=t1&scene=7";

    private int code = -1;
    private String message;
    private final WxHelper.WxCallback callback = (code, message) -> {
        this.code = code;
        this.message = message;
    };

    private void assertResult(int code, String message) {
        assertEquals(code, this.code);
        assertEquals(message, this.message);
    }

    private void pay() {
        WxHelper.pay("wxpay", "partner", "prepay1", "nonce", "Sign=WXPay", "1700000000", "sign", App.getInstance(), callback);
    }

    @Test
    public void payAnswersThroughWeChat() throws Exception {
        pay();
        // No WeChat is installed yet, so pay is expected to answer code 100 with the not-installed
        // text.
        assertResult(100, App.getResString(R.string.wx_not_install));
        WeChat.install(Build.PAY_SUPPORTED_SDK_INT - 1);
        pay();
        assertResult(100, App.getResString(R.string.wx_not_support));

        WeChat.install(Build.PAY_SUPPORTED_SDK_INT);
        pay();
        // answer decodes the PayReq from the pay activity the SDK started and replies; paid is
        // false, so the reply is ERR_USER_CANCEL, errCode -2, while the outer code stays 100.
        PayReq req = (PayReq) WeChat.answer();
        assertEquals("wxpay", req.appId);
        assertEquals("partner", req.partnerId);
        assertEquals("prepay1", req.prepayId);
        assertEquals("sign", req.sign);
        assertEquals(100, code);
        assertEquals(2, new JSONObject(message).getInt("code"));
        assertEquals(-2, new JSONObject(message).getInt("errCode"));

        WeChat.paid = true;
        pay();
        WeChat.answer();
        assertEquals(0, code);
        assertEquals(0, new JSONObject(message).getInt("errCode"));
    }

    @Test
    public void loginStopsAtTheLicenceCheck() {
        App app = App.getInstance();
        WxHelper.login(app, callback);
        assertResult(100, app.getString(R.string.wx_not_install));
        assertEquals(app.getString(R.string.wx_not_install), ShadowToast.getTextOfLatestToast());
        WeChat.install(API);
        WxHelper.login(app, callback);
        // With WeChat present, login is still expected to end with the m_n text and to start no
        // activity.
        assertResult(100, app.getString(R.string.m_n));
        assertNull(shadowOf(app).getNextStartedActivity());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        // The first reply carries errCode 0 and code1, the second errCode -4 and denied; each is
        // expected to become one WX_AUTH_RESP broadcast, in that order.
        WeChat.reply(resp);
        resp.errCode = -4;
        resp.errStr = "denied";
        WeChat.reply(resp);
        String action = app.getAppPackageName() + ".WX_AUTH_RESP";
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                assertEquals(sent == 0, intent.getBooleanExtra("k_SUCCESS", false));
                assertEquals(sent++ == 0 ? "code1" : "denied", intent.getStringExtra("k_MESSAGE"));
            }
        }
        assertEquals(2, sent);
    }

    @Test
    public void subscribeMessage() throws Exception {
        App app = App.getInstance();
        WxHelper.requestSubscribeMessage(app, "t1", 7, callback);
        assertResult(1, app.getString(R.string.wx_not_install));
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        WeChat.install(API);
        WxHelper.requestSubscribeMessage(app, "t1", 7, callback);
        // answer takes scene, template and reserved from query args 2 to 4, then shows a confirm
        // message with ret 0 and an openid built from the app id.
        SubscribeMessage.Req req = (SubscribeMessage.Req) WeChat.answer();
        assertEquals("t1", req.templateID);
        assertEquals(7, req.scene);
        assertEquals(0, code);
        JSONObject json = new JSONObject(message);
        assertEquals("t1", json.getString("template_id"));
        assertEquals(7, json.getInt("scene"));
        assertFalse(json.getString("openid").isEmpty());

        WxHelper.requestSubscribeMessage(app, "t1", 7, callback);
        WeChat.show(SUBSCRIBE + "&ret=0&action=reject");
        assertResult(1, "reject");
        WxHelper.requestSubscribeMessage(app, "t1", 7, callback);
        // A nonzero ret is expected to give code 1 and an errCode text with a null errStr.
        WeChat.show(SUBSCRIBE + "&ret=-1");
        assertResult(1, "errCode: -1, errStr: null");
    }

    @Test
    public void launchMiniProgram() throws Exception {
        WeChat.install(API);
        WxHelper.launchMiniProgram(App.getInstance(), "gh_1", "pages/home", 3, callback);
        // answer takes user name, path and type from the query args and replies with the path as
        // extMsg plus an openid.
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) WeChat.answer();
        assertEquals("gh_1", req.userName);
        assertEquals("pages/home", req.path);
        // The type 3 passed above is expected to reach WeChat as 0.
        assertEquals(0, req.miniprogramType);
        assertEquals(0, code);
        JSONObject json = new JSONObject(message);
        assertEquals("pages/home", json.getString("ext_msg"));
        assertFalse(json.getString("open_id").isEmpty());

        WxHelper.launchMiniProgram(App.getInstance(), "gh_1", "pages/home", 1, callback);
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = -3;
        resp.errStr = "failed";
        // A failing reply sent directly, without answer, is expected to give code 1 and the
        // errCode text.
        WeChat.reply(resp);
        assertResult(1, "errCode: -3, errStr: failed");
    }

    @Test
    public void openCustomerServiceChat() {
        WeChat.install(API - 1);
        WxHelper.openCustomerServiceChat(App.getInstance(), "corp1", "https://work.example/kf", callback);
        assertResult(1, "不支持，请升级微信！");
        WeChat.install(API);
        WxHelper.openCustomerServiceChat(App.getInstance(), "corp1", "https://work.example/kf", callback);
        WXOpenCustomerServiceChat.Req req = (WXOpenCustomerServiceChat.Req) WeChat.answer();
        assertEquals("corp1", req.corpId);
        assertEquals("https://work.example/kf", req.url);
        // answer sends no reply for this request, so the 0 result with a null message was set by
        // the call itself.
        assertResult(0, null);
    }

    @Test
    public void messageShownFromWeChat() {
        WeChat.show("https://example.com/a");
        assertEquals("https://example.com/a", WxHelper.getMessageExt());
        // A messageExt that is a valid URL is expected to be opened with ACTION_VIEW.
        Intent view = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        WeChat.show("not a url");
        assertEquals("not a url", WxHelper.getMessageExt());
        assertNull(shadowOf(App.getInstance()).getNextStartedActivity());
        WxHelper.clearMessageExt();
        assertEquals("", WxHelper.getMessageExt());
        // Started without a WeChat intent, the entry activity is expected to finish at once.
        assertTrue(Robolectric.buildActivity(WxHelper.WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void shareResultReachesTheWaitingCaller() {
        // Creating the notifier makes it the waiting caller; the share reply, with errCode 0, is
        // expected to reach it as code 0 and clear it.
        new PayNotifier(callback);
        WeChat.reply(new SendMessageToWX.Resp());
        assertResult(0, null);
        assertNull(PayNotifier.getInstance());
    }

    @Test
    public void getApiRules() {
        // Robolectric gives each test a fresh package manager, so WeChat is absent until install
        // runs.
        assertFalse(WxHelper.isInstalled());
        WeChat.install(API);
        assertTrue(WxHelper.isInstalled());
        IWXAPI own = WxHelper.getApi(App.getResString(R.string.wx_app_id));
        // An empty app id and the default both map to the app's own instance, while another id
        // gets a separate instance that is reused.
        assertSame(own, WxHelper.getApi(""));
        assertSame(own, WxHelper.getDefaultApi());
        IWXAPI other = WxHelper.getApi("wxother");
        assertNotSame(own, other);
        assertSame(other, WxHelper.getApi("wxother"));
    }
}
