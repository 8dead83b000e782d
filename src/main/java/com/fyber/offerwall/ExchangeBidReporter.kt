/*
 * Reports an auction fallback for a placement request. When invoked with a timed bid result, it
 * builds a marketplace network model from the request's placement, its ad unit and the bid price.
 * It then passes that model to the request's analytics reporter along with the stored fallback
 * reason.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.display.NetworkModel
import kotlin.jvm.internal.Lambda

/**
 * Extends Lambda with arity 1, so an instance can be passed wherever a one-argument
 * (BaseTimedResult) -> Unit callback is expected.
 */
internal class ExchangeBidReporter(
    val requestHolder: PlacementRequest,
    val fallbackReason: FallbackReason
) : Lambda<Unit>(1),
    Function1<BaseTimedResult, Unit> {
    override fun invoke(bid: BaseTimedResult) {

        val placementAdType = requestHolder.placement.adType
        val adUnitId = requestHolder.adUnit.id
        val placementName = requestHolder.placement.name
        // Falls back to 0.0 when the result has no options or the options carry no price.
        val price = bid.getOptions()?.price() ?: 0.0

        val networkModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            placementAdType,
            3,
            adUnitId,
            placementName,
            emptyList(),
            emptyMap(),
            0.0,
            price,
            0.0,
            0.0,
            AdConfigFactory.EXCHANGE,
            0
        )

        requestHolder.analyticsReporter.reportAuctionFallback(
            networkModel,
            requestHolder.adUnit,
            requestHolder.mediationRequest,
            fallbackReason,
            "exchange"
        )
    }
}
