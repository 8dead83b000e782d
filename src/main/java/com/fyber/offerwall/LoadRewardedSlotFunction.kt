/*
 * Asks the APS slot loader, if one is set, to load this rewarded slot.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adapters.APSAdapter

internal class LoadRewardedSlotFunction(private val slot: String) : Function0<Unit> {
    override fun invoke() {
        APSAdapter.slotLoader?.loadAPSRewardedSlot(slot)
    }
}
