package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** A cached ad that its network's callbacks complete: loaded with the network's [Ad], failed with [Err], clicked. */
interface CallbackCachedAd<Ad, Err> : CachedAd {
    fun onLoaded(ad: Ad)

    /**
     * Err is the network's own error type, not a mapped fetch failure.
     */
    fun onFetchFailed(error: Err)

    fun onClick()
}
