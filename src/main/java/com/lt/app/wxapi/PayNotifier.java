package com.lt.app.wxapi;

/**
 * Hands the result of a message sent to WeChat to the caller that waits for it, once. Creating one
 * makes it the waiting caller.
 */
public class PayNotifier {
    private static PayNotifier instance = null;
    private final WxHelper.WxCallback callback;

    public PayNotifier(WxHelper.WxCallback callback) {
        this.callback = callback;
        instance = this;
    }

    /** Null when nobody waits. */
    public static PayNotifier getInstance() {
        return instance;
    }

    public void notifyResult(boolean success, String message) {
        // A notifier replaced by a newer one stays silent, and each answers at most once.
        if (instance == this) {
            // Cleared before the callback, so a notifier created inside the callback stays
            // waiting.
            instance = null;
            callback.onResult(success ? 0 : 1, message);
        }
    }
}
