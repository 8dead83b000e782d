// Stand-in for the myTarget SDK's manager: configuration, debug mode and the bidder token (one made for the run).
package com.my.target.common;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class MyTargetManager {
    static final String TAG = "myTarget";
    private static final String TOKEN = "mytarget-" + UUID.randomUUID();
    private static MyTargetConfig sdkConfig = new MyTargetConfig.Builder().build();

    private MyTargetManager() {
    }

    public static String getBidderToken(Context context) {
        return TOKEN;
    }

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "debug mode " + debug);
    }

    public static synchronized MyTargetConfig getSdkConfig() {
        return sdkConfig;
    }

    public static synchronized void setSdkConfig(MyTargetConfig config) {
        sdkConfig = config;
        Log.d(TAG, "test devices " + config.getTestDevices());
    }
}
