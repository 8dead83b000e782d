package com.fyber.fairbid.internal

/**
 * Shared SDK constants.
 */
object Constants {
    const val MINIMUM_SUPPORTED_SDK_VERSION = 16

    /** The ad formats the SDK mediates. */
    enum class AdType {
        /**
         * UNKNOWN covers any format outside the three named ones.
         */
        BANNER, INTERSTITIAL, REWARDED, UNKNOWN
    }
}
