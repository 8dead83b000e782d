package com.fyber.fairbid.mediation.abstr

/** Which ads on screen stop a network from fetching a programmatic ad meanwhile. */
enum class FetchConstraintsWhileOnScreen {
    /** The same instance on screen. */
    INSTANCE,
    /** The same banner instance on screen (other ad types are not limited). */
    BANNER_INSTANCE,
    /** Any ad of the same type on screen. */
    ADTYPE,
    /** Any ad on screen. */
    ALL,
    /** Nothing. */
    NONE
}
