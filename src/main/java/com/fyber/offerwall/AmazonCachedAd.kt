package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class AmazonCachedAd<DTBAd>(
    val price: Double,
    val ad: DTBAd
) : CachedAd {

    /**
     * One impression's share of the price, which is per thousand (CPM); worked out once, on first access.
     */
    val pricePerImpression by lazy { price / 1000 }

    final override fun isAvailable() = ad != null
}
