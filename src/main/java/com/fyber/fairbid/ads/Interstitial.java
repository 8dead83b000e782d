package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.offerwall.SdkStarter;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interstitial ads by placement id. For now it keeps the listener and the placements asked for; no
 * ad is loaded yet, so none is ever available.
 */
public final class Interstitial
{
    private static InterstitialListener listener;
    private static final Set<String> requested = ConcurrentHashMap.newKeySet();

    private Interstitial() {}

    public static void setInterstitialListener(InterstitialListener interstitialListener)
    {
        listener = interstitialListener;
        SdkStarter.getListenerHolder().listener.set(interstitialListener);
    }

    public static void request(String placementId)
    {
        requested.add(placementId);
    }

    public static boolean isAvailable(String placementId)
    {
        return false;
    }

    public static void show(String placementId, Activity activity)
    {
    }
}
