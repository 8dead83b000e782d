package com.fyber.offerwall

import com.fyber.fairbid.adapters.APSAdapter

/**
 * An action that loads a banner slot in APSAdapter.
 */
internal class BannerSlotLoadAction(
    private val slot: String,
    private val width: Int,
    private val height: Int
) : () -> Unit {

    /**
     * Each call loads the same slot and size through APSAdapter.
     */
    override fun invoke() {
        APSAdapter.loadAPSBannerSlot(slot, width, height)
    }
}
