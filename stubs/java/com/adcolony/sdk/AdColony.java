// Stand-in for the AdColony SDK's static entry point (com.adcolony.sdk.AdColony): configure keeps the app id and
// options; a request fills on the main looper unless the zone is off (StandInAds.fills) or its markup ("adm") is empty.
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AdColony {

    static final String TAG = "AdColony";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String appId;
    private static Context context;
    private static AdColonyAppOptions appOptions;
    static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    public static String getSDKVersion() {
        // A fixed string here, whereas the SDK returns the version of its own build.
        return "4.8.0";
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId) {
        return configure((Context) activity, options, appId);
    }

    public static boolean configure(Application application, AdColonyAppOptions options, String appId) {
        return configure((Context) application, options, appId);
    }

    private static synchronized boolean configure(Context from, AdColonyAppOptions options, String id) {
        Log.d(TAG, "configure app " + id + " with " + options);
        if (from == null || id == null || id.isEmpty()) {
            return false;
        }
        appId = id;
        context = from;
        appOptions = options;
        return true;
    }

    public static synchronized AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static synchronized void setAppOptions(AdColonyAppOptions options) {
        Log.d(TAG, "app options " + options);
        appOptions = options;
    }

    /** The bidding token: the configured app and a fresh id, Base64. */
    public static synchronized String collectSignals() {
        String signal = "{\"app_id\":\"" + appId + "\",\"token\":\"" + UUID.randomUUID() + "\"}";
        return Base64.encodeToString(signal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static synchronized void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static synchronized void removeRewardListener() {
        rewardListener = null;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        Log.d(TAG, "request interstitial " + zoneId + options);
        MAIN.post(() -> {
            if (fills(zoneId, options)) {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        Log.d(TAG, "request banner " + zoneId + " " + size.getWidth() + "x" + size.getHeight() + options);
        MAIN.post(() -> {
            if (fills(zoneId, options)) {
                listener.onRequestFilled(new AdColonyAdView(context, zoneId, size, listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }

    private static synchronized boolean fills(String zoneId, AdColonyAdOptions options) {
        // The fill is decided locally from configure, StandInAds and the "adm" option, where the
        // SDK depends on its ad server's answer.
        String markup = options.options.get("adm");
        return appId != null && StandInAds.fills(zoneId) && (!options.options.containsKey("adm") || (markup != null && !markup.isEmpty()));
    }
}
