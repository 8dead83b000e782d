package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.lifecycle.FetchFailure

/** What a network fetch gives: the loaded [cachedAd], or why there is none. */
class DisplayableFetchResult private constructor(val cachedAd: CachedAd?, val fetchFailure: FetchFailure?) {
    /**
     * The public constructors set exactly one of cachedAd and fetchFailure.
     */
    constructor(cachedAd: CachedAd) : this(cachedAd, null)
    constructor(fetchFailure: FetchFailure) : this(null, fetchFailure)

    val isSuccess: Boolean
        get() = cachedAd != null
}
