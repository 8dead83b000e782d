package com.fyber.offerwall

/** Gets an APS bid: its bid info and its encoded price point. */
interface BidResultListener {
    /**
     * The price point arrives encoded and is passed on as the bid gives it.
     */
    fun onBidReceived(bidInfo: String, encodedPricePoint: String)
}
