/*
 * Thin wrappers over Android: a short toast from a string resource, and URL checking through
 * URLUtil.
 */
package com.lt.app;

import android.content.Context;
import android.webkit.URLUtil;
import android.widget.Toast;

public class AppUtils {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }
}
