// Stand-in for the Pangle SDK's start, version and bidding token (one made for the run).
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import java.util.UUID;

public final class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    private static final String TOKEN = "pangle-" + UUID.randomUUID();
    private static volatile boolean initialized;
    private static volatile Context appContext;

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        Log.d(PangleStandIn.TAG, "init " + config);
        PangleStandIn.MAIN.post(() -> {
            if (config.getAppId() == null || config.getAppId().isEmpty()) {
                callback.fail(4000, "No app id");
            } else {
                appContext = context;
                initialized = true;
                callback.success();
            }
        });
    }

    public static boolean isInitSuccess() {
        return initialized;
    }

    /** The context the SDK started with (its views are made with it). */
    public static Context getContext() {
        return appContext;
    }

    public static String getSDKVersion() {
        return "5.8.0.6";
    }

    public static String getBiddingToken() {
        return TOKEN;
    }
}
