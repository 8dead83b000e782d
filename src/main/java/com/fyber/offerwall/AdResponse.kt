/*
 * Carries the outcome of one fill attempt for a placement and ad unit, along with its mediation
 * request, timestamps and optional audit, auction, network and strategy data. Callers read the
 * constructor values directly. The cooldown and fetch-result helpers work from requestedAtMs, so
 * an empty response still reports when it was requested.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.util.concurrent.TimeUnit

class AdResponse(
    val placement: Placement,
    val adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    val createdAtMs: Long,
    val requestedAtMs: Long,
    val waterfallAuditResult: WaterfallAuditResult? = null,
    val fetchResultProvider: BaseTimedResult? = null,
    val auctionResult: FallbackAgent? = null,
    val networkResult: NetworkResult? = null,
    val primaryStrategy: FillStrategy? = null,
    val fallbackStrategy: FillStrategy? = null,
) {

    /**
     * An absolute time in milliseconds, worked out once on first access: requestedAtMs plus the ad
     * unit's "fill_cooldown_time" in seconds, default 120. For example, requestedAtMs 1000 with
     * the default gives 1000 + 120000 = 121000.
     */
    val fillCooldownTime: Long by lazy {
        val expirationTime: Int = adUnit.configuration.get("fill_cooldown_time", 120)!!
        requestedAtMs + TimeUnit.SECONDS.toMillis(expirationTime.toLong())
    }

    fun resolveFetchResult(): AuctionData {
        // Returns NotAvailable stamped with requestedAtMs when there is no provider or its options
        // are null.
        return fetchResultProvider?.options ?: AuctionData.NotAvailable(requestedAtMs)
    }

    fun getMediationRequest() = mediationRequest

    /**
     * Returns false when there is no network result at all.
     */
    fun hasSuccessfulNetworkResult() = networkResult?.let { it.fetchResult.isSuccess } ?: false

    /**
     * Strategy used to assign fill.
     * @property key the metric key used when this strategy triggers the fallback system
     * @property isFallback whether this strategy is a fallback
     */
    enum class FillStrategy(val key: String = "", val isFallback: Boolean = false) {
        WATERFALL(),
        AUCTION(),
        /**
         * WATERFALL_FALLBACK and WATERFALL_DTX_FALLBACK share the "waterfall" metric key.
         */
        WATERFALL_FALLBACK(key = "waterfall", isFallback = true),
        DTX_FALLBACK(key = "exchange", isFallback = true),
        WATERFALL_DTX_FALLBACK(key = "waterfall", isFallback = true),
        ;
    }
}
