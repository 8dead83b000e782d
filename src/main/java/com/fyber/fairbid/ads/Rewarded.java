package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.offerwall.SdkStarter;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewarded ads by placement id. For now it keeps the listener and the placements asked for; no
 * ad is loaded yet, so none is ever available.
 */
public final class Rewarded
{
    private static RewardedListener listener;
    private static final Set<String> requested = ConcurrentHashMap.newKeySet();

    private Rewarded() {}

    public static void setRewardedListener(RewardedListener rewardedListener)
    {
        listener = rewardedListener;
        SdkStarter.getListenerHolder().rewardedAdListener.set(rewardedListener);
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
