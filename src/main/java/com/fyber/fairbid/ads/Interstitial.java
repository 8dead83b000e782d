package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.offerwall.SessionState;

/**
 * Interstitial ads by placement id: requests, availability and shows go to the SDK's mediation
 * manager; its callbacks reach the listener set here.
 */
public final class Interstitial
{
    private Interstitial() {}

    public static void setInterstitialListener(InterstitialListener interstitialListener)
    {
        // There is one listener for all interstitial placements, kept in the same holder as the
        // banner and rewarded listeners.
        SessionState.Companion.getInstance().getValue().getInterstitialListenerHolder().listener.set(interstitialListener);
    }

    public static void request(String placementId)
    {
        MediationManager.get().request(placementId, Constants.AdType.INTERSTITIAL);
    }

    public static boolean isAvailable(String placementId)
    {
        // Only the interstitial ad type is checked, so a rewarded ad with the same id does not
        // count.
        return MediationManager.get().isAvailable(placementId, Constants.AdType.INTERSTITIAL);
    }

    public static void show(String placementId, Activity activity)
    {
        // Every show gets new, empty ShowOptions, so no custom parameters reach the completion
        // tracking from here.
        MediationManager.get().show(placementId, Constants.AdType.INTERSTITIAL, new ShowOptions());
    }
}
