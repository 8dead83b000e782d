package com.fyber.offerwall;

import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.google.android.gms.ads.AdError;

/**
 * Lifecycle callbacks for a cached ad. Load and show failures report the Google Mobile Ads
 * AdError.
 */
public abstract class CachedAdEventHandler <T> implements CachedAd {

    public abstract void onLoad(T ad);

    public abstract void onBillableImpression();

    public abstract void onFetchError(AdError adError);

    public abstract void onClose();

    public abstract void onShowError(AdError adError);

    public abstract void onClick();

    public abstract void onImpression();

    /** The ad's full-screen content is on screen (nothing more to do by default). */
    public void onShow() {
    }

}
