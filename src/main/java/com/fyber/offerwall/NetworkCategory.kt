package com.fyber.offerwall

/** How a placement request runs one of the ad unit's network models. */
enum class NetworkCategory {
    /**
     * Adding a constant breaks every exhaustive when over this enum until that constant is
     * handled.
     */
    PROGRAMMATIC, UNSUPPORTED_PROGRAMMATIC, NON_TRADITIONAL, TRADITIONAL
}
