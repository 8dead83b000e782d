package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import org.json.JSONObject

/** An exchange ad the marketplace bridge loads from an auction answer (its body and headers). */
abstract class MarketplaceAd : CachedAd {
    /**
     * The outcome arrives through fetchResult. The body and headers come from the auction response
     * and are passed on unchanged.
     */
    abstract fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    )
}
