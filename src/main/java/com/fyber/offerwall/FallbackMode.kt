package com.fyber.offerwall

/**
 * What an ad unit does when its auction has no fill. Declaration order matters: PlacementRequest
 * reads the ordinal (0 waterfall then exchange, 1 exchange then waterfall, 2 none, 3 by price).
 */
enum class FallbackMode {
    /**
     * Do not reorder or insert entries, because the ordinals are read as numbers.
     */
    WATERFALL, EXCHANGE, WATERFALL_AFTER_EXCHANGE, PRICE
}
