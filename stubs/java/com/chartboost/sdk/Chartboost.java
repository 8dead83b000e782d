// Stand-in for the Chartboost SDK's entry point (com.chartboost.sdk.Chartboost): start, consent and logging.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

public final class Chartboost {

    public interface StartCallback {
        void onStartCompleted(StartError startError);
    }

    static final String TAG = "Chartboost";
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Chartboost() {
    }

    /**
     * Returns a fixed string; the real Chartboost SDK reports the version of the library that is
     * linked.
     */
    public static String getSDKVersion() {
        return "9.3.1";
    }

    /** Starts on the main looper; empty credentials fail with INVALID_CREDENTIALS. */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        Log.d(TAG, "start app " + appId);
        MAIN.post(() -> callback.onStartCompleted(appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()
                ? new StartError(StartError.Code.INVALID_CREDENTIALS, new IllegalArgumentException("Chartboost app id or signature empty"))
                : null));
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        // Only logs here; the real SDK keeps the consent and applies it to later ad requests.
        Log.d(TAG, "consent " + consent.getPrivacyStandard() + "=" + consent.getConsent());
    }

    public static void clearDataUseConsent(Context context, String privacyStandard) {
        Log.d(TAG, "consent " + privacyStandard + " cleared");
    }

    public static void setLoggingLevel(LoggingLevel level) {
        Log.d(TAG, "logging " + level);
    }
}
