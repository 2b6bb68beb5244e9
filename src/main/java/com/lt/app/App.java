package com.lt.app;

import android.app.Application;

public class App extends Application {
    private static App instance = null;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only in onCreate, so before that getInstance returns null and getResString throws a
        // NullPointerException.
        instance = this;
    }

    public String getAppPackageName() {
        return getPackageName();
    }

    public static String getResString(int resId) {
        return instance.getString(resId);
    }

    /**
     * The licence check of a paid feature (11: WeChat sign-in). The feature licence is not part of
     * this build, so every feature is refused.
     */
    public static boolean checkFeature(int feature, boolean required) {
        return false;
    }
}
