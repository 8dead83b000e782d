package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.lifecycle.AdDisplay

/** A network's loaded ad, ready to show. */
interface CachedAd {
    /**
     * NetworkAdapter checks this before reusing a kept ad for a fetch or showing it.
     */
    fun isAvailable(): Boolean
    fun show(): AdDisplay
}
