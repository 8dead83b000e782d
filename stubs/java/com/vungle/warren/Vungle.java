// Stand-in for the Vungle (Liftoff Monetize) SDK's entry point (com.vungle.warren.Vungle). Start succeeds with an app
// id (fails on an empty one); a load fills unless the placement id contains "nofill" or the host turned it off (a
// markup load also needs markup); a played ad opens and is viewed at once, then is clicked and closed (rewarded,
// then ended) when the host says so.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static final String TAG = "Vungle";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> LOADED = new HashSet<>();
    static Context context;
    private static String bidToken;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback, VungleSettings settings) {
        Log.d(TAG, "init app " + appId + " android id opt-out " + settings.androidIdOptOut);
        MAIN.post(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.onError(new VungleException(VungleException.INVALID_APP_ID, "No app id"));
                return;
            }
            Vungle.context = context;
            bidToken = "vungle-" + UUID.randomUUID();
            callback.onSuccess();
        });
    }

    public static void updateUserCoppaStatus(boolean isUserCoppa) {
        Log.d(TAG, "COPPA " + isUserCoppa);
    }

    /**
     * This stub only logs consent, COPPA and CCPA updates, while the SDK applies them to its ad
     * requests.
     */
    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        Log.d(TAG, "GDPR consent " + status + " " + consentMessageVersion);
    }

    public static void updateCCPAStatus(Consent status) {
        Log.d(TAG, "CCPA consent " + status);
    }

    /** The bidder token, once started. */
    public static String getAvailableBidTokens(Context context) {
        return bidToken;
    }

    public static void loadAd(String placementId, AdConfig config, LoadAdCallback callback) {
        load(placementId, null, callback);
    }

    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        load(placementId, markup, callback);
    }

    public static boolean canPlayAd(String placementId) {
        return isLoaded(placementId, null);
    }

    public static boolean canPlayAd(String placementId, String markup) {
        return isLoaded(placementId, markup);
    }

    /**
     * This stub ignores the AdConfig, such as mute and orientation, while the SDK applies it to
     * playback.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        play(placementId, null, callback);
    }

    public static void playAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        play(placementId, markup, callback);
    }

    static void load(String placementId, String markup, LoadAdCallback callback) {
        Log.d(TAG, "load " + placementId + (markup == null ? "" : " with markup"));
        MAIN.post(() -> {
            if (context == null) {
                callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED, "Vungle is not started"));
            } else if (!StandInAds.fills(placementId) || (markup != null && markup.isEmpty())) {
                callback.onError(placementId, new VungleException(VungleException.NO_SERVE, "No ad for " + placementId));
            } else {
                synchronized (LOADED) {
                    LOADED.add(placementId + "|" + markup);
                }
                callback.onAdLoad(placementId);
            }
        });
    }

    static boolean isLoaded(String placementId, String markup) {
        synchronized (LOADED) {
            return LOADED.contains(placementId + "|" + markup);
        }
    }

    /** Takes the loaded ad, if there is one. */
    static boolean take(String placementId, String markup) {
        synchronized (LOADED) {
            return LOADED.remove(placementId + "|" + markup);
        }
    }

    private static void play(String placementId, String markup, PlayAdCallback callback) {
        Log.d(TAG, "play " + placementId);
        if (!take(placementId, markup)) {
            MAIN.post(() -> callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY, placementId + " is not loaded")));
            return;
        }
        MAIN.post(() -> {
            boolean[] clicked = {false};
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            StandInAds.showFullscreen("Vungle ad " + placementId, () -> {
                clicked[0] = true;
                callback.onAdClick(placementId);
            }, () -> {
                // In this stub every close gives a reward and reports the ad as completed,
                // whatever the placement, unlike the SDK, which rewards only rewarded placements
                // and reports whether the ad was watched to the end.
                callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, clicked[0]);
                callback.onAdEnd(placementId);
            });
        });
    }
}
