package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class AmazonCachedAd<DTBAd>(
    val timeoutMillis: Double,
    val ad: DTBAd
) : CachedAd {

    /**
     * Worked out once, on first access; 2500.0 ms gives 2.5 seconds.
     */
    val timeoutSeconds by lazy { timeoutMillis / 1000 }

    final override fun isAvailable() = ad != null
}
