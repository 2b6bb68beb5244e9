/*
 * Static helpers that plugins use to reach the app: broadcasts kept inside the app's own package,
 * toasts, opening a uri or bringing the app up, and building result maps that start with a code
 * entry.
 */
package com.lt.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PluginBridge {
    /** The broadcasts stay inside the app. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // broadcasts; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Opens the uri; a null uri just brings the app up. */
    public static void openUri(Context context, Uri uri) {
        // The launch intent can be null when the package has no launcher activity, hence the check
        // below.
        Intent intent = uri == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, uri);
        if (intent != null) {
            // NEW_TASK lets a non-activity context start the activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static Result result(int code) {
        return new Result().put("code", code);
    }

    public static String toJson(Map<String, Object> values) {
        return new JSONObject(values).toString();
    }

    public static class Result {
        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Result put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the builder's own map, so later put calls still change it.
            return values;
        }
    }
}
