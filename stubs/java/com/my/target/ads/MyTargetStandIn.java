// Not part of the myTarget SDK: what the myTarget ad stand-ins share (log tag, main looper, the fill answer).
package com.my.target.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

final class MyTargetStandIn {
    static final String TAG = "myTarget";
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MyTargetStandIn() {
    }

    /** Answers a load on the main looper: onFill for a slot that fills (a bid: with markup), else onNoAd with the reason. */
    static void load(String what, int slotId, String bid, Runnable onFill, java.util.function.Consumer<String> onNoAd) {
        Log.d(TAG, "load " + what + " slot " + slotId + (bid == null ? "" : " from bid"));
        MAIN.post(() -> {
            if (!StandInAds.fills(String.valueOf(slotId)) || (bid != null && bid.isEmpty())) {
                onNoAd.accept("No ad for slot " + slotId);
            } else {
                onFill.run();
            }
        });
    }
}
