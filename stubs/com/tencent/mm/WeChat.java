/*
 * A stand-in for the WeChat app (package com.tencent.mm) on the Robolectric device, not the real
 * app. It takes what the real OpenSDK sends to WeChat (the pay activity it starts, the queries to
 * WeChat's content provider) and answers as WeChat would, through the SDK's own channel.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChat {
    private static final String PACKAGE = "com.tencent.mm";
    private static final String PAY_ENTRY = PACKAGE + ".PayEntry";

    /** How a pay request is answered: unpaid (the user cancelled) unless a test sets it. */
    public static boolean paid = false;

    private static Uri query = null;
    private static String[] queryArgs = null;

    /** WeChat appears installed, reporting that open-SDK API level, and listens to the SDK. */
    public static void install(int supportApi) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.buildContentProvider(Provider.class).create("com.tencent.mm.sdk.comm.provider");
        paid = false;
        query = null;
    }

    /** Answers the newest request that the app sent, as WeChat would, and returns it decoded. */
    public static BaseReq answer() {
        Intent intent;
        Intent pay = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PAY_ENTRY.equals(intent.getComponent().getClassName())) {
                pay = intent;
            }
        }
        if (pay != null) {
            PayReq req = new PayReq();
            req.fromBundle(pay.getExtras());
            PayResp resp = new PayResp();
            // No payment page is shown here: the request is answered at once, cancelled unless
            // paid is set. WeChat itself lets the user pay or cancel.
            resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.prepayId = req.prepayId;
            resp.extData = req.extData;
            reply(resp);
            return req;
        }
        if (query == null) {
            return null;
        }
        String[] args = queryArgs;
        String path = query.getLastPathSegment();
        query = null;
        if ("openTypeWebview".equals(path)) {
            SubscribeMessage.Req req = new SubscribeMessage.Req();
            req.scene = Integer.parseInt(args[2]);
            req.templateID = args[3];
            req.reserved = args[4];
            // WeChat hands the subscribe answer back inside a message that it shows to the app.
            show(new Uri.Builder().scheme("weixin").authority("subscribemessage")
                    .appendQueryParameter("wx_internal_resptype", "subscribemessage")
                    .appendQueryParameter("ret", "0")
                    .appendQueryParameter("openid", openId(args[0]))
                    .appendQueryParameter("template_id", req.templateID)
                    .appendQueryParameter("scene", args[2])
                    .appendQueryParameter("action", "confirm")
                    .appendQueryParameter("reserved", req.reserved).build().toString());
            return req;
        } else if ("launchWXMiniprogram".equals(path)) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = args[1];
            req.path = args[2];
            req.miniprogramType = Integer.parseInt(args[3]);
            WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
            resp.extMsg = req.path;
            resp.openId = openId(args[0]);
            reply(resp);
            return req;
        } else {
            // Customer-service chat gets no reply in this stub and the request is only read back,
            // whereas WeChat opens the chat.
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = args[1];
            req.url = args[2];
            return req;
        }
    }

    /** Delivers a response to the activity that the app's manifest names for it. */
    public static void reply(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        deliver(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity", bundle);
    }

    /** WeChat shows the app a message carrying messageExt. */
    public static void show(String messageExt) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = messageExt;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        deliver(".wxapi.WXEntryActivity", bundle);
    }

    private static void deliver(String entry, Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] sent = new Intent[1];
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }

            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        };
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.bundle = bundle;
        args.launchMode = 0; // a plain startActivity, not through a PendingIntent
        MMessageActV2.send(weChat, args);
        String activity = app.getPackageManager().resolveActivity(sent[0], 0).activityInfo.targetActivity;
        try {
            Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), sent[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's id as WeChat gives it to one app. */
    private static String openId(String appId) {
        return "o" + Integer.toHexString(appId.hashCode());
    }

    /** WeChat's content provider, through which the SDK sends most requests. */
    private static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            query = uri;
            queryArgs = args;
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
