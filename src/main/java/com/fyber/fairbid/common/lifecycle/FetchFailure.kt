/*
 * Pairs a RequestFailure category with an optional message; the companion holds shared instances
 * for common causes, each with a fixed short message.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure

/** Why a network fetch failed. */
class FetchFailure @JvmOverloads constructor(val errorType: RequestFailure, val message: String? = null) {
    override fun toString(): String = "FetchFailure{errorType=$errorType, message=$message}"

    /**
     * FetchFailure does not override equals, so a new instance with the same fields is not equal
     * to these.
     */
    companion object {
        @JvmField val UNKNOWN = FetchFailure(RequestFailure.UNKNOWN, "Unknown")
        @JvmField val ADAPTER_NOT_STARTED = FetchFailure(RequestFailure.ADAPTER_NOT_STARTED, "Adapter not started")
        @JvmField val CAPPED = FetchFailure(RequestFailure.CAPPED, "Capped")
        @JvmField val TIMEOUT = FetchFailure(RequestFailure.TIMEOUT, "Timeout")
        @JvmField val NO_FILL = FetchFailure(RequestFailure.NO_FILL, "No fill")
    }
}
