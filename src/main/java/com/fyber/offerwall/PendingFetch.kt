package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Holds a pending fetch result together with its price.
 *
 * @param price the price
 * @param fetchFuture the fetch result
 */
abstract class PendingFetch(
    val price: Double,
    val fetchFuture: SettableFuture<DisplayableFetchResult>
)
