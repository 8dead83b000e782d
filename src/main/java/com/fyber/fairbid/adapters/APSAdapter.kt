package com.fyber.fairbid.adapters

import com.fyber.offerwall.BidResultListener
import java.util.concurrent.ConcurrentHashMap

/**
 * The integrator's hook for Amazon APS bids: the app sets a [slotLoader] that asks APS for a
 * slot's bid and hands each bid it gets to [onBidReceived]. Without a slot loader no APS ad loads.
 */
object APSAdapter {
    /** Asks APS for the bid of a slot (the APS slot UUID). */
    interface SlotLoader {
        fun loadAPSInterstitialSlot(slotUuid: String)
        fun loadAPSRewardedSlot(slotUuid: String)
        fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int)
    }

    /**
     * JvmStatic lets Java code read and set this directly on APSAdapter. It stays null until the
     * app sets it.
     */
    @JvmStatic
    var slotLoader: SlotLoader? = null

    /** Bids that came before a fetch asked for them, by slot: (bid info, encoded price point). */
    val pendingBidInfos: MutableMap<String, Pair<String, String>> = ConcurrentHashMap()

    /** The fetches waiting for a slot's bid, by slot. */
    val bidInfoConsumers: MutableMap<String, BidResultListener> = ConcurrentHashMap()

    @JvmStatic
    fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) {
        // With no slot loader set, the call is dropped and no error is reported.
        slotLoader?.loadAPSBannerSlot(slotUuid, width, height)
    }

    /** A slot's bid: handed to the fetch waiting for it, else kept for the next one. */
    @JvmStatic
    fun onBidReceived(slotUuid: String, bidInfo: String, encodedPricePoint: String) {
        // A waiting fetch is removed as it is handed the bid, so it gets one bid only. With no
        // fetch waiting, the bid replaces any bid kept for the slot.
        bidInfoConsumers.remove(slotUuid)?.onBidReceived(bidInfo, encodedPricePoint)
            ?: pendingBidInfos.put(slotUuid, bidInfo to encodedPricePoint)
    }
}
