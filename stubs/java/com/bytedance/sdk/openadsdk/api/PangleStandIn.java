// Not part of the Pangle SDK: what the Pangle stand-ins share (log tag, main looper, the load answer).
package com.bytedance.sdk.openadsdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.function.BiConsumer;

public final class PangleStandIn {
    public static final String TAG = "Pangle";
    public static final int NO_FILL = 20001;
    public static final int NOT_INITIALIZED = 40000;
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PangleStandIn() {
    }

    /** Answers a load on the main looper: onFill for a slot that fills once the SDK started, else onError(code, message). */
    public static void load(String what, String slotId, String adString, Runnable onFill, BiConsumer<Integer, String> onError) {
        Log.d(TAG, "load " + what + " " + slotId + (adString == null ? "" : " with ad string"));
        MAIN.post(() -> {
            if (!PAGSdk.isInitSuccess()) {
                onError.accept(NOT_INITIALIZED, "The SDK is not initialized");
            } else if (!StandInAds.fills(slotId) || (adString != null && adString.isEmpty())) {
                onError.accept(NO_FILL, "No ad for " + slotId);
            } else {
                onFill.run();
            }
        });
    }
}
