package com.fyber.offerwall

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Always stays REQUESTING with no price or adapter. It ignores listeners and cancel, and every
 * request returns null.
 */
class Sentinel : FallbackAgent {
    override val state = FallbackAgent.LoaderState.REQUESTING
    override val price: Double? = null
    override val adapter: MarketplaceAuctionData? = null
    override val isBidding = false

    override fun setListener(listener: FallbackAgent.LoaderListener) {
    }

    override fun request(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: ActionBeforeLoad,
    ): NetworkResult? = null

    override fun cancel() {
    }
}
