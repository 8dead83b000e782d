/*
 * Turns free-text load errors into request failures by case-insensitive substring checks, tried
 * top to bottom.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure

/** Mintegral's load error text as a request failure. */
object FetchErrorMapper {
    fun toRequestFailure(error: String): RequestFailure = when {
        // The first matching branch wins, so "Network timeout" becomes TIMEOUT, not NETWORK_ERROR.
        error.contains("no ads", ignoreCase = true) || error.contains("no fill", ignoreCase = true) -> RequestFailure.NO_FILL
        error.contains("timeout", ignoreCase = true) -> RequestFailure.TIMEOUT
        error.contains("network", ignoreCase = true) -> RequestFailure.NETWORK_ERROR
        else -> RequestFailure.UNKNOWN
    }
}
