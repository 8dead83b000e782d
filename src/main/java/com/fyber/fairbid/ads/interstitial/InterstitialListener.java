/*
 * Interstitial callbacks keyed by the placement id as a string; onShow and onShowFailure both
 * carry impression data, the rest only the id.
 */
package com.fyber.fairbid.ads.interstitial;

import com.fyber.fairbid.ads.ImpressionData;

/** An interstitial placement's events. */
public interface InterstitialListener
{
    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onRequestStart(String placementId);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);
}
