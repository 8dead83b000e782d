// Stand-in for the Amazon APS SDK's registration (com.amazon.device.ads.AdRegistration): version, logging and test mode.
package com.amazon.device.ads;

import android.util.Log;

public final class AdRegistration {

    private static volatile boolean testMode;

    private AdRegistration() {
    }

    public static String getVersion() {
        return "aps-android-9.8.2";
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void enableTesting(boolean enable) {
        testMode = enable;
        Log.d("AmazonAPS", "test mode " + enable);
    }

    public static void enableLogging(boolean enable) {
        // Only logs the flag; nothing else changes.
        Log.d("AmazonAPS", "logging " + enable);
    }
}
