// Stand-in for the UnityAds SDK's static entry point (com.unity3d.ads.UnityAds).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError {
        NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT
    }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final String TAG = "UnityAds";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> LOADED = new HashSet<>();

    private UnityAds() {
    }

    public static boolean isSupported() {
        // This stub always returns true, while the SDK's answer depends on the device.
        return true;
    }

    public static String getVersion() {
        return "4.9.2";
    }

    public static void setDebugMode(boolean debugMode) {
        Log.d(TAG, "debug mode " + debugMode);
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        Log.d(TAG, "initialize game " + gameId + " test mode " + testMode);
        MAIN.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "No game id");
            } else {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        Log.d(TAG, "load " + placementId);
        MAIN.post(() -> {
            if (!StandInAds.fills(placementId)) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for " + placementId);
            } else {
                synchronized (LOADED) {
                    LOADED.add(placementId);
                }
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        Log.d(TAG, "show " + placementId);
        boolean loaded;
        synchronized (LOADED) {
            loaded = LOADED.remove(placementId);
        }
        if (!loaded) {
            MAIN.post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, placementId + " is not loaded"));
            return;
        }
        // On screen until the host's close: a click raises the show click, the close the completion (watched to the end).
        MAIN.post(() -> {
            listener.onUnityAdsShowStart(placementId);
            // Here every close reports COMPLETED, so SKIPPED never occurs, unlike the SDK, which
            // reports SKIPPED when the viewer skips.
            StandInAds.showFullscreen("UnityAds " + placementId, () -> MAIN.post(() -> listener.onUnityAdsShowClick(placementId)),
                    () -> MAIN.post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)));
        });
    }
}
