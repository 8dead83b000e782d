package com.fyber.offerwall

/** Drops the timer of [auctionData] from [manager] once it expires or is cancelled. */
internal class ExpirationCallback(
    private val manager: ExpirationManager,
    private val auctionData: AuctionData
) : ExpirableObjectWrapper.ExpirationListener {
    /**
     * Expiry and cancellation both drop the timer, so finished timers do not stay in the map.
     */
    override fun onExpired() {
        manager.timers.remove(auctionData)
    }

    override fun onCancelled() {
        manager.timers.remove(auctionData)
    }
}
