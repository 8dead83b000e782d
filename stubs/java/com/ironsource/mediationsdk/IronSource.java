// Stand-in for the ironSource SDK's entry point (com.ironsource.mediationsdk.IronSource), demand-only mode: init,
// consent and metadata, and loading and showing interstitial, rewarded and banner instances. A load fills unless
// the host turned the instance off or it contains "nofill" (error 509, no fill); a full-screen show raises opened
// at once, then click and (reward, then) close when the host says so.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.HashSet;
import java.util.Set;

public final class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    static final String TAG = "ironSource";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> READY = new HashSet<>();
    private static volatile boolean initialized;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;

    private IronSource() {
    }

    /**
     * The ad units are ignored, and init is only a non-empty appKey check done at once; ironSource
     * starts each listed ad unit in the background.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init demand-only app " + appKey);
        initialized = appKey != null && !appKey.isEmpty();
    }

    /**
     * Empty here; ironSource uses onResume to follow the app's activity lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void setMediationType(String mediationType) {
        Log.d(TAG, "mediation type " + mediationType);
    }

    /**
     * Consent, mediation type and metadata are only logged here; ironSource applies them to its
     * later ad requests.
     */
    public static void setConsent(boolean consent) {
        Log.d(TAG, "consent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.d(TAG, "metadata " + key + "=" + value);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    static boolean fills(String instanceId, String adm) {
        return initialized && StandInAds.fills(instanceId) && (adm == null || !adm.isEmpty());
    }

    static IronSourceError noFill(String instanceId) {
        return new IronSourceError(509, "No fill for " + instanceId);
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        loadInterstitial(instanceId, null);
    }

    public static void loadISDemandOnlyInterstitialWithAdm(Activity activity, String instanceId, String adm) {
        loadInterstitial(instanceId, adm);
    }

    private static void loadInterstitial(String instanceId, String adm) {
        Log.d(TAG, "load interstitial " + instanceId);
        MAIN.post(() -> {
            if (fills(instanceId, adm)) {
                synchronized (READY) {
                    READY.add("interstitial " + instanceId);
                }
                interstitialListener.onInterstitialAdReady(instanceId);
            } else {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill(instanceId));
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        synchronized (READY) {
            return READY.contains("interstitial " + instanceId);
        }
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        Log.d(TAG, "show interstitial " + instanceId);
        boolean ready;
        synchronized (READY) {
            ready = READY.remove("interstitial " + instanceId);
        }
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        MAIN.post(() -> {
            if (!ready) {
                listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, instanceId + " is not loaded"));
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            StandInAds.showFullscreen("ironSource interstitial " + instanceId,
                    () -> MAIN.post(() -> listener.onInterstitialAdClicked(instanceId)),
                    () -> MAIN.post(() -> listener.onInterstitialAdClosed(instanceId)));
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        loadRewarded(instanceId, null);
    }

    public static void loadISDemandOnlyRewardedVideoWithAdm(Activity activity, String instanceId, String adm) {
        loadRewarded(instanceId, adm);
    }

    private static void loadRewarded(String instanceId, String adm) {
        Log.d(TAG, "load rewarded " + instanceId);
        MAIN.post(() -> {
            if (fills(instanceId, adm)) {
                synchronized (READY) {
                    READY.add("rewarded " + instanceId);
                }
                rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
            } else {
                rewardedListener.onRewardedVideoAdLoadFailed(instanceId, noFill(instanceId));
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        synchronized (READY) {
            return READY.contains("rewarded " + instanceId);
        }
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        Log.d(TAG, "show rewarded " + instanceId);
        boolean ready;
        synchronized (READY) {
            ready = READY.remove("rewarded " + instanceId);
        }
        ISDemandOnlyRewardedVideoListener listener = rewardedListener;
        MAIN.post(() -> {
            if (!ready) {
                listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, instanceId + " is not loaded"));
                return;
            }
            listener.onRewardedVideoAdOpened(instanceId);
            StandInAds.showFullscreen("ironSource rewarded " + instanceId,
                    () -> MAIN.post(() -> listener.onRewardedVideoAdClicked(instanceId)),
                    () -> MAIN.post(() -> {
                        listener.onRewardedVideoAdRewarded(instanceId);
                        listener.onRewardedVideoAdClosed(instanceId);
                    }));
        });
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        layout.load(instanceId, null);
    }

    /**
     * Only logs here; in ironSource this destroys the instance's banner.
     */
    public static void destroyISDemandOnlyBanner(String instanceId) {
        Log.d(TAG, "destroy banner " + instanceId);
    }

    public static void loadISDemandOnlyBannerWithAdm(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId, String adm) {
        layout.load(instanceId, adm);
    }
}
