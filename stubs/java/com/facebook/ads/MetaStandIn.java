// Not part of the Meta SDK: what the Meta stand-ins share (log tag, main looper, the fill answer).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

final class MetaStandIn {
    static final String TAG = "MetaAudienceNetwork";
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MetaStandIn() {
    }

    /** Answers a load on the main looper: a fill, or no fill for a placement that does not fill. */
    static void load(Ad ad, String what, String bid, AdListener listener, Runnable onFill) {
        Log.d(TAG, "load " + what + " " + ad.getPlacementId() + (bid == null ? "" : " with bid"));
        MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (!StandInAds.fills(ad.getPlacementId()) || (bid != null && bid.isEmpty())) {
                listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill for " + ad.getPlacementId()));
            } else {
                onFill.run();
                listener.onAdLoaded(ad);
            }
        });
    }
}
