package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

/** A rewarded placement's events; onCompletion tells whether the user earned the reward. */
public interface RewardedListener
{
    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onRequestStart(String placementId);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);

    /**
     * userRewarded is the only call that tells whether the reward was earned; onShow and onHide do
     * not.
     */
    void onCompletion(String placementId, boolean userRewarded);
}
