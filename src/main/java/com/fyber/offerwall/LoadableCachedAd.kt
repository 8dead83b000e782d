package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd

/** A cached ad that loads itself, from the waterfall ([load]) or from an auction's markup ([loadPmn]). */
abstract class LoadableCachedAd : CachedAd {
    /**
     * The outcome arrives through fetchResult, as the ad or as a FetchFailure, and not through a
     * return value.
     */
    abstract fun load(fetchResult: SettableFuture<DisplayableFetchResult>)
    /**
     * pmnAd supplies markup for the network to render.
     */
    abstract fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>)
}
