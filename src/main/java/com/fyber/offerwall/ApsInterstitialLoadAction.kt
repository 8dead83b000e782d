package com.fyber.offerwall

import com.fyber.fairbid.adapters.APSAdapter

/**
 * Creates an action that loads the given APS interstitial slot.
 * If [APSAdapter.slotLoader] is null, nothing is loaded.
 *
 * @param slot the APS slot to load
 */
internal fun ApsInterstitialLoadAction(slot: String) = {
    APSAdapter.slotLoader?.loadAPSInterstitialSlot(slot)
    Unit
}
