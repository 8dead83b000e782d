/*
 * Timed result for an auction that keeps the auction data and returns it from getOptions.
 */
package com.fyber.offerwall

/**
 * Class representing an auction result
 */
class AuctionResult(
    trackingUrls: TrackingUrls,
    durationStart: Long,
    durationEnd: Long,
    private val auctionData: AuctionData
) : BaseTimedResult(
    durationStart,
    durationEnd,
    auctionData,
    0
) {
    override fun getOptions(): AuctionData? {
        return auctionData
    }
}
