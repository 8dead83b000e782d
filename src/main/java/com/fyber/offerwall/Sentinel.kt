package com.fyber.offerwall

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Always stays REQUESTING with no price or fill. It ignores listeners and start, and every
 * load returns null.
 */
class Sentinel : FallbackAgent {
    override val state = FallbackAgent.LoaderState.REQUESTING
    override val price: Double? = null
    override val filledResult: MarketplaceAuctionData? = null
    override fun isFilled() = false

    override fun removeListener(listener: FallbackAgent.LoaderListener) {
    }

    override fun loadAd(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: (BaseTimedResult) -> Unit,
    ): NetworkResult? = null

    override fun start() {
    }
}
