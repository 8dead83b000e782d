package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType

/**
 * Impression data when the show had no fill: only the session-level values are known (impression
 * depth in this session, the ad unit id as variant, the request id as impression id).
 */
open class SessionImpressionData(
    override val placementType: PlacementType,
    override val impressionDepth: Int,
    override val variantId: String?,
    override val impressionId: String?
) : ImpressionData {
    /**
     * With no fill there is no payout: 0.0 in USD, with accuracy UNDISCLOSED.
     */
    override val netPayout: Double = 0.0
    override val currency: String? = "USD"
    override val priceAccuracy: ImpressionData.PriceAccuracy = ImpressionData.PriceAccuracy.UNDISCLOSED
    /**
     * The network-level fields stay null, since no network filled the show.
     */
    override val demandSource: String? = null
    override val renderingSdk: String? = null
    override val renderingSdkVersion: String? = null
    override val networkInstanceId: String? = null
    override val countryCode: String? = null
    override val advertiserDomain: String? = null
    override val creativeId: String? = null
    override val campaignId: String? = null

    /**
     * toString is the JSON text, so logging this object prints its JSON form.
     */
    override fun toString(): String = jsonString
}

/** Impression data when the network result cannot give any: the same session-level values. */
class ImpressionDataUnavailable(
    placementType: PlacementType,
    impressionDepth: Int,
    variantId: String?,
    impressionId: String?
) : SessionImpressionData(placementType, impressionDepth, variantId, impressionId)
