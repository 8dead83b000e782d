// Stand-in for the ironSource SDK's internal logger switch.
package com.ironsource.sdk.utils;

public final class Logger {
    private Logger() {
    }

    public static void enableLogging(int mode) {
        android.util.Log.d("ironSource", "logging " + mode);
    }
}
