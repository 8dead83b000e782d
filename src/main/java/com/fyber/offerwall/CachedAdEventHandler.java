package com.fyber.offerwall;

import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.google.android.gms.ads.AdError;

/**
 * Lifecycle callbacks for a cached ad. Load and show failures report the Google Mobile Ads
 * AdError.
 */
public abstract class CachedAdEventHandler <T> implements CachedAd {

    public abstract void onAdLoaded(T adAdapter);

    public abstract void onAdFetched();

    public abstract void onAdLoadFailed(AdError adError);

    public abstract void onAdClosed();

    public abstract void onAdShowFailed(AdError adError);

    public abstract void onAdClicked();

    public abstract void onAdCompleted();

}
