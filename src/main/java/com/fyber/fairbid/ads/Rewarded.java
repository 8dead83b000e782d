package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.offerwall.SessionState;

/**
 * Rewarded ads by placement id: requests, availability and shows go to the SDK's mediation
 * manager; its callbacks, the reward among them, reach the listener set here.
 */
public final class Rewarded
{
    private Rewarded() {}

    public static void setRewardedListener(RewardedListener rewardedListener)
    {
        // There is one listener for all rewarded placements, kept in the interstitial listener
        // holder with the others.
        SessionState.Companion.getInstance().getValue().getInterstitialListenerHolder().rewardedAdListener.set(rewardedListener);
    }

    public static void request(String placementId)
    {
        MediationManager.get().request(placementId, Constants.AdType.REWARDED);
    }

    public static boolean isAvailable(String placementId)
    {
        // Only the rewarded ad type is checked; an interstitial with the same id does not count.
        return MediationManager.get().isAvailable(placementId, Constants.AdType.REWARDED);
    }

    public static void show(String placementId, Activity activity)
    {
        // Each show gets new, empty ShowOptions, so no custom parameters reach the reward tracking
        // from here.
        MediationManager.get().show(placementId, Constants.AdType.REWARDED, new ShowOptions());
    }
}
