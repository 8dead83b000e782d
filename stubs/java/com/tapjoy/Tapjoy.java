// Stand-in for the Tapjoy SDK's static entry point: connect (needs an SDK key), placements, privacy and the user token.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.UUID;

public final class Tapjoy {
    static final String TAG = "Tapjoy";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final TJPrivacyPolicy PRIVACY = new TJPrivacyPolicy();
    private static final String TOKEN = "tapjoy-" + UUID.randomUUID();
    private static volatile boolean connected;
    static volatile TJVideoListener videoListener;

    private Tapjoy() {
    }

    public static String getVersion() {
        return "13.2.1";
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, String> flags, TJConnectListener listener) {
        Log.d(TAG, "connect SDK key " + sdkKey);
        MAIN.post(() -> {
            connected = sdkKey != null && !sdkKey.isEmpty();
            if (connected) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY;
    }

    public static String getUserToken() {
        return connected ? TOKEN : null;
    }

    /**
     * This stub only logs the choice, while Tapjoy stops using the advertising ID when the user
     * opts out.
     */
    public static void optOutAdvertisingID(Context context, boolean optOut) {
        Log.d(TAG, "advertising id opt out " + optOut);
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.d(TAG, "debug " + enabled);
    }

    /**
     * This body is empty here, while Tapjoy keeps the activity to show content from it.
     */
    public static void setActivity(Activity activity) {
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }
}
