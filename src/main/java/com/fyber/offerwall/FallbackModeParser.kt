/*
 * Maps a raw fallback mode string to a FallbackMode, ignoring case, and defaults to WATERFALL.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import java.util.Locale

object FallbackModeParser {

    fun parseFallbackMode(rawFallbackMode: String?): FallbackMode {
        // The text is lowercased with Locale.ROOT, so "PRICE" maps to PRICE in any device locale.
        // Null or unknown text goes to the else branch.
        return when (rawFallbackMode?.lowercase(Locale.ROOT)) {
            "price" ->
                FallbackMode.PRICE
            "exchange" ->
                FallbackMode.EXCHANGE
            "waterfall" ->
                FallbackMode.WATERFALL
            else -> {
                Logger.debug("Couldn't find a fallback mode for $rawFallbackMode. Using `Waterfall` as the default")
                FallbackMode.WATERFALL
            }
        }
    }
}
