package com.fyber.offerwall

/** What the SDK knows about the current session for its start and crash events. */
class SessionData(val trackingIdsUtils: TrackingIdsUtils) {
    /** Whether the app integrates the in-app-purchase tracking plugin. */
    @Volatile
    var isIntegrated: Boolean = false

    /** The server's `init_timestamp` from the SDK-start answer; -1 until it arrives. */
    @Volatile
    var initTimestamp: Long = -1
}
