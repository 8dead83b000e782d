package com.fyber.fairbid.mediation.pmn

/** What a programmatic network gives for one auction: its bidder name, app id and bid token. */
data class ProgrammaticSessionInfo(
    val programmaticName: String?,
    val appId: String?,
    val sessionId: String?
)
