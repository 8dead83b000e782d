// Stand-in for the Verve HyBid SDK's entry point (net.pubnative.lite.sdk.HyBid): start succeeds with an app token
// (fails on an empty one); the bidder signal is one token per run.
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public final class HyBid {
    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    public static final String TAG = "HyBid";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final UserDataManager USER_DATA_MANAGER = new UserDataManager();
    private static final String SIGNAL = "hybid-" + UUID.randomUUID();
    private static volatile boolean initialised;

    private HyBid() {
    }

    public static void initialize(String appToken, Application application, InitialisationListener listener) {
        Log.d(TAG, "initialize app " + appToken);
        MAIN.post(() -> {
            initialised = appToken != null && !appToken.isEmpty();
            listener.onInitialisationFinished(initialised);
        });
    }

    public static boolean isInitialized() {
        return initialised;
    }

    public static String getHyBidVersion() {
        return "2.21.0";
    }

    public static UserDataManager getUserDataManager() {
        return USER_DATA_MANAGER;
    }

    public static String getCustomRequestSignalData() {
        return initialised ? SIGNAL : null;
    }
}
