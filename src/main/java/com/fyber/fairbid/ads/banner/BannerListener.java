/*
 * A banner placement's callbacks, each given the placement id as a string; onShow also gets the
 * impression's data.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

/** A banner placement's events. */
public interface BannerListener
{
    void onLoad(String placementId);

    void onError(String placementId, BannerError error);

    void onRequestStart(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);
}
