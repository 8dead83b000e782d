package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** A HyBid rewarded ad as its listener ([VerveRewardedListener]) drives it: load outcome, then show events. */
interface VerveRewardedAdapter : CachedAd {
    fun onLoadSuccess(ad: Any)

    /**
     * Both the load and the display failure use the same VerveFetchError type, for example
     * VerveFetchFailure.
     */
    fun onLoadFailure(loadError: VerveFetchError)

    fun onDisplayFailure(displayFailure: VerveFetchError)

    fun onClick()

    fun onClose()

    fun onImpression()

    fun onReward()
}
