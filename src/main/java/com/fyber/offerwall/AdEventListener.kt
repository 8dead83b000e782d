package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** A cached full-screen ad that the network calls back on load, show, interaction and reward. */
interface AdEventListener<Ad, LoadError, ShowError> : AdInteractionListener, CachedAd {
    /**
     * The three type parameters are the network's own ad and error types.
     */
    fun onAdLoaded(ad: Ad)
    fun onLoadError(loadError: LoadError)
    fun onShowError(displayFailure: ShowError)
    fun onReward()
}
