// Stand-in for the Ogury SDK's start: it needs an asset key.
package com.ogury.sdk;

import android.util.Log;

public final class Ogury {
    public static final String TAG = "Ogury";
    private static volatile boolean started;

    private Ogury() {
    }

    public static String getSdkVersion() {
        return "5.6.0";
    }

    public static void applyChildPrivacy(int childPrivacy) {
        Log.d(TAG, "child privacy " + childPrivacy);
    }

    public static void start(OguryConfiguration configuration) {
        started = configuration.getAssetKey() != null && !configuration.getAssetKey().isEmpty();
        Log.d(TAG, "start asset key " + configuration.getAssetKey() + (started ? ": started" : ": no asset key"));
    }

    /** Whether the SDK started (loads fail before). */
    public static boolean isStarted() {
        return started;
    }
}
