/*
 * Routes WeChat SDK calls for login, payment, subscription messages, mini program launches and
 * customer service chat, and carries WeChat's replies back to the callers. Each public request
 * method checks that a client exists and WeChat is installed, and reports failures through
 * WxCallback at once. Otherwise it registers a waiting receiver or stores a callback, then sends
 * the request. WeChat answers through WXEntryActivity, whose onResp turns each reply into a
 * broadcast on an action built from the package name. Mini program replies are the exception and
 * go straight to a stored static callback. getApi keeps one client per app id and records the last
 * id used, so the entry activity reads replies with that same client.
 */
package com.lt.app.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.plugin.PluginBridge;
import com.ssense.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WxHelper {
    /**
     * Reports the WeChat helpers as usable without checking anything.
     */
    public static final boolean isAvailable() {
        return true;
    }

    /**
     * Receives the outcome of a request. errorCode 0 means success; login and pay report 100 on
     * failure, the other requests report 1. message carries either an error text or the reply
     * data.
     */
    public interface WxCallback {
        void onResult(int errorCode, String message);
    }

    /**
     * Broadcast actions that carry replies from WXEntryActivity to waiting receivers, one per
     * reply kind, each the package name plus a fixed suffix. They are built when the class loads,
     * so App.getInstance() must already be set by then.
     */
    private final static String payRespAction = App.getInstance().getAppPackageName() + ".WX_PAY_RESP";
    private final static String subscribeRespAction = App.getInstance().getAppPackageName() + ".WX_PAY_SUBM";
    private final static String payLaunchMiniAction = App.getInstance().getAppPackageName() + ".WX_PAY_LMPG";
    private final static String authRespAction = App.getInstance().getAppPackageName() + ".WX_AUTH_RESP";

    /**
     * Receivers of subscribe-message requests still waiting for a reply. They are shared across
     * requests and cleared by the first reply that arrives.
     */
    private static List<BroadcastReceiver> pendingReceivers = null;
    /**
     * Callback of the latest mini program launch, read and cleared by onResp.
     */
    private static WxCallback miniProgramCallback = null;

    /**
     * Starts a WeChat authorization. Each check that fails shows a toast and reports 100 with the
     * same text. Otherwise a one-shot receiver is set up to wait for the auth reply and the
     * request is sent.
     */
    public static void login(Context context, final WxCallback callback) {
        IWXAPI api = getDefaultApi();
        if (api == null) {
            AppUtils.showToast(context, R.string.login_wx_not_config);
            if(callback != null) callback.onResult(100, context.getString(R.string.login_wx_not_config));
            return;
        }

        if (!api.isWXAppInstalled()) {
            AppUtils.showToast(context, R.string.wx_not_install);
            if(callback != null) callback.onResult(100, context.getString(R.string.wx_not_install));
            return;
        }
        if (!App.checkFeature(11, true)) {
            AppUtils.showToast(context, R.string.m_n);
            if(callback != null) callback.onResult(100, context.getString(R.string.m_n));
            return;
        }

        // Registered before the request is sent, so it is in place when the reply broadcast comes.
        PluginBridge.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first broadcast it gets, so it serves one
                // login only.
                context.unregisterReceiver(this);
                if (authRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    if(callback != null) callback.onResult(success ? 0 : 100, message);
                }
            }
        }, authRespAction);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in milliseconds serves as the state value; onResp does not check the
        // state that comes back.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    /**
     * False when no client can be made (no app id, or registration fails) or when WeChat is not
     * installed.
     */
    public static boolean isInstalled() {
        IWXAPI api = getDefaultApi();
        return api != null && api.isWXAppInstalled();
    }

    /**
     * Pays with WeChat using the order fields exactly as given; appId picks the client and falls
     * back to the app's own id when empty. Unlike login, failures only call back with 100 and show
     * no toast. callback must not be null, since every path calls it without a check.
     */
    public static final void pay(String appId, String partnerId, String prepayId, String nonceStr, String packageValue
            , String timeStamp, String sign, Context context, final WxCallback callback) {
        IWXAPI api = getApi(appId);
        if (api == null) {
            callback.onResult(100, "No Configuration");
            return;
        }
        if (!api.isWXAppInstalled()) {
            callback.onResult(100, App.getResString(R.string.wx_not_install));
            return;
        }
        // Rejects WeChat versions whose supported API level is below the SDK's minimum for
        // payment.
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            callback.onResult(100, App.getResString(R.string.wx_not_support));
            return;
        }

        PluginBridge.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                if (payRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    callback.onResult(success ? 0 : 100, message);
                }
            }
        }, payRespAction);

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.packageValue = packageValue;
        request.sign = sign;
        request.extData = "wxPay";
        api.sendReq(request);
    }

    /**
     * Asks the user to accept a subscription message for templateID. A failed check shows a toast
     * and reports code 1; a null callback is allowed. The reply counts as success only with an OK
     * error code and a confirm action, and the message is then JSON with openid, template_id and
     * scene.
     */
    public static void requestSubscribeMessage(Context context, String templateID, int scene, final WxCallback callback) {
        IWXAPI api = getDefaultApi();
        String error = null;
        if (api == null) {
            error = "No Configuration";
        } else if (!api.isWXAppInstalled()) {
            error = App.getResString(R.string.wx_not_install);
        }
        if (!TextUtils.isEmpty(error)) {
            PluginBridge.showToast(context, error);
            if(callback != null) {
                callback.onResult(1, error);
            }
            return;
        }

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any reply unregisters every waiting subscribe receiver, this one included. The
                // list is cleared even if an unregister throws.
                if (pendingReceivers != null) {
                    try {
                        for (BroadcastReceiver receiver : pendingReceivers) {
                            context.unregisterReceiver(receiver);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pendingReceivers.clear();
                }

                if (subscribeRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    if(callback != null) {
                        callback.onResult(success ? 0 : 1, message);
                    }
                }
            }
        };

        // The list keeps the receivers of earlier requests that are still waiting, so the first
        // reply unregisters them all.
        if(pendingReceivers == null){
            pendingReceivers = new ArrayList<BroadcastReceiver>(1);
        }
        pendingReceivers.add(receiver);

        PluginBridge.registerReceiver(context, receiver, subscribeRespAction);

        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.templateID = templateID;
        req.scene = scene;
        req.reserved = "";
        api.sendReq(req);
    }

    public static void launchMiniProgram(Context context, String userName, String path, int miniprogramType, final WxCallback callback) {
        IWXAPI api = getDefaultApi();
        String error = null;
        if (api == null) {
            error = "No Configuration";
        } else if (!api.isWXAppInstalled()) {
            error = App.getResString(R.string.wx_not_install);
        }
        if (!TextUtils.isEmpty(error)) {
            PluginBridge.showToast(context, error);
            if(callback != null) {
                callback.onResult(1, error);
            }
            return;
        }

        // Only one callback is kept. A second launch before the reply replaces the first, and the
        // stored callback is cleared when a reply uses it.
        miniProgramCallback = callback;

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // A type lower than the release constant or higher than the preview constant falls back to
        // release. For example, a value one above preview launches the release build, while any
        // value in the range is passed through unchanged.
        req.miniprogramType = (miniprogramType < WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                || miniprogramType > WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW)
                ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE : miniprogramType;

        api.sendReq(req);
    }

    /**
     * Opens a WeChat customer service chat for corpId at url. Besides the usual checks, WeChat
     * must support this call. Success is reported with code 0 and a null message right after the
     * request is sent; no reply is waited for.
     */
    public static void openCustomerServiceChat(Context context, String corpId, String url, final WxCallback callback) {
        IWXAPI api = getDefaultApi();
        String error = null;
        if (api == null) {
            error = "No Configuration";
        } else if (!api.isWXAppInstalled()) {
            error = App.getResString(R.string.wx_not_install);
        } else if(api.getWXAppSupportAPI() < Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            error = "不支持，请升级微信！";
        }
        if (!TextUtils.isEmpty(error)) {
            PluginBridge.showToast(context, error);
            if(callback != null) {
                callback.onResult(1, error);
            }
            return;
        }

        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = corpId;
        req.url = url;

        api.sendReq(req);
        if(callback != null) {
            callback.onResult(0, error);
        }
    }

    /**
     * Replaces the stored message extension with an empty string.
     */
    public static void clearMessageExt() {
        WXEntryActivity.messageExt = "";
    }

    /**
     * Returns the extension of the last message handled by onReq. It is null until a message
     * arrives or clearMessageExt runs.
     */
    public static String getMessageExt() {
        return WXEntryActivity.messageExt;
    }

    /**
     * Activity that WeChat opens to deliver requests and replies. It hands the intent to the
     * client and closes once the intent is handled.
     */
    static public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
        /**
         * messageExt holds the extension of the last message WeChat sent in. appId is the id that
         * getApi last returned a client for, and the activity reads replies with that client.
         */
        static String messageExt;
        static String appId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // When no client handles the intent (appId is lost with the process and the app has no
            // id of its own), onReq and onResp never come to finish this activity, so it closes here.
            IWXAPI api = WxHelper.getApi(appId);
            if (api == null || !api.handleIntent(getIntent(), this)) {
                finish();
            }
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);

            // setIntent keeps getIntent() in step with the newest intent while this activity is
            // reused.
            setIntent(intent);
            IWXAPI api = WxHelper.getApi(appId);
            if (api == null || !api.handleIntent(intent, this)) {
                finish();
            }
        }

        @Override
        public void onReq(BaseReq baseReq) {
            // Only show-message requests are acted on; any other request just closes the activity.
            if(baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && baseReq instanceof ShowMessageFromWX.Req) {
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                if(req.message != null) {
                    messageExt = req.message.messageExt;
                    Uri uri = null;
                    // messageExt is opened only when it is a valid URL; otherwise openUri receives
                    // null.
                    if (!TextUtils.isEmpty(messageExt) && AppUtils.isValidUrl(messageExt)) {
                        uri = Uri.parse(messageExt);
                    }
                    PluginBridge.openUri(this, uri);
                }
            }

            finish();
        }

        /**
         * Turns each reply into a result for the waiting caller, then closes. Pay, subscribe and
         * auth replies are broadcast with k_SUCCESS and k_MESSAGE extras. Mini program replies go
         * to the stored callback, and send-message replies go to PayNotifier when an instance
         * exists. Reply types outside these are only closed.
         */
        @Override
        public synchronized void onResp(BaseResp baseResp) {
            if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                Intent intent = new Intent(payRespAction);
                boolean success = baseResp.errCode == BaseResp.ErrCode.ERR_OK;
                intent.putExtra("k_SUCCESS", success);
                // The pay message is JSON built through PluginBridge with errCode and errStr. It
                // is sent whether or not the payment succeeded.
                intent.putExtra("k_MESSAGE", PluginBridge.toJson(PluginBridge.result(2)
                        .put("errCode", baseResp.errCode)
                        .put("errStr", baseResp.errStr)
                        .build()));
                PluginBridge.sendBroadcast(this, intent);
            } else if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
                boolean success = baseResp.errCode == BaseResp.ErrCode.ERR_OK;
                String message;
                // For example, errCode -2 with a null errStr gives "errCode: -2, errStr: null".
                if(!success) {
                    message = "errCode: " + baseResp.errCode + ", errStr: " + baseResp.errStr;
                } else {
                    try {
                        SubscribeMessage.Resp resp = (SubscribeMessage.Resp) baseResp;
                        // Any action other than confirm counts as failure, and the action string
                        // becomes the message.
                        if("confirm".equals(resp.action)) {
                            JSONObject json = new JSONObject();
                            json.put("openid", resp.openId);
                            json.put("template_id", resp.templateID);
                            json.put("scene", resp.scene);

                            message = json.toString();
                        } else {
                            message = resp.action;
                            success = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        message = "invalid resp";
                        success = false;
                    }
                }

                Intent intent = new Intent(subscribeRespAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", message);
                PluginBridge.sendBroadcast(this, intent);
            } else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                // Without a stored callback the reply is dropped.
                if(miniProgramCallback != null) {
                    boolean success = baseResp.errCode == BaseResp.ErrCode.ERR_OK;
                    String message;
                    if(success) {
                        try {
                            WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
                            JSONObject json = new JSONObject();
                            json.put("ext_msg", resp.extMsg);
                            json.put("open_id", resp.openId);

                            message = json.toString();
                        } catch (Exception e) {
                            e.printStackTrace();

                            message = "invalid resp";
                            success = false;
                        }
                    } else {
                        message = "errCode: " + baseResp.errCode + ", errStr: " + baseResp.errStr;
                    }

                    // The callback is cleared before it is called, so a launch started from inside
                    // the callback keeps its own callback.
                    WxCallback callback = miniProgramCallback;
                    miniProgramCallback = null;
                    callback.onResult(success ? 0 : 1, message);
                }
            } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                PayNotifier payNotifier = PayNotifier.getInstance();
                if (payNotifier != null) {
                    // Reports only whether errCode was OK; no message is passed.
                    payNotifier.notifyResult(baseResp.errCode == BaseResp.ErrCode.ERR_OK, null);
                }
            } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
                // On success the message is the authorization code, otherwise WeChat's error
                // string.
                String message = success ? resp.code : resp.errStr;

                Intent intent = new Intent(authRespAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", message);
                PluginBridge.sendBroadcast(this, intent);
            }
            finish();
        }
    }

    /**
     * One registered client per app id, created on first use.
     */
    private static Map<String, IWXAPI> apiByAppId = new HashMap<String, IWXAPI>(2);
    private static IWXAPI api = null;

    public static IWXAPI getDefaultApi() {
        return getApi(null);
    }

    /**
     * A null or empty appId means the app's own id (R.string.wx_app_id). Returns null when that is
     * empty too, and when a new client fails to register. A failed client is not cached, so the
     * next call for that id tries again.
     */
    public static IWXAPI getApi(String appId) {
        if (TextUtils.isEmpty(appId)) {
            appId = App.getResString(R.string.wx_app_id);
        }
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        // Every cached client is unregistered first, so after this call only the requested id has
        // just been registered.
        for (IWXAPI impl : apiByAppId.values()) {
            impl.unregisterApp();
        }
        if(!apiByAppId.containsKey(appId)) {
            IWXAPI impl = WXAPIFactory.createWXAPI(App.getInstance(), appId, false);
            if (impl.registerApp(appId)) {
                WXEntryActivity.appId = appId;
                apiByAppId.put(appId, impl);
                return impl;
            } else {
                Log.d("YM", "WX " + appId + " registerApp failed");
                return null;
            }
        } else {
            IWXAPI impl = apiByAppId.get(appId);
            // A cached client is registered again because the loop above unregistered it; the
            // result of that registration is not checked.
            impl.registerApp(appId);
            WXEntryActivity.appId = appId;
            return impl;
        }
    }
}
