// Not part of the Ogury SDK: what the Ogury ad stand-ins share (the load answer on the main looper).
package com.ogury.ed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.function.Consumer;

final class OguryStandIn {
    static final int NO_FILL = 2001;
    static final int NOT_STARTED = 2004;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OguryStandIn() {
    }

    /** onFill for an ad unit that fills once the SDK started, else onError with why. */
    static void load(String what, String adUnit, Runnable onFill, Consumer<OguryError> onError) {
        Log.d(Ogury.TAG, "load " + what + " " + adUnit);
        MAIN.post(() -> {
            if (!Ogury.isStarted()) {
                onError.accept(new OguryError(NOT_STARTED, "The SDK is not started"));
            } else if (!StandInAds.fills(adUnit)) {
                onError.accept(new OguryError(NO_FILL, "No ad for " + adUnit));
            } else {
                onFill.run();
            }
        });
    }
}
