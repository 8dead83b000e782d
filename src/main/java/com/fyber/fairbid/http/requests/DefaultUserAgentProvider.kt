package com.fyber.fairbid.http.requests

import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge

/** The marketplace bridge's user agent, else the system's default one. */
class DefaultUserAgentProvider(private val bridge: MarketplaceBridge) : UserAgentProvider {
    /**
     * Falls back to the http.agent system property when the bridge gives no user agent.
     */
    override fun getUserAgent(): String? = bridge.userAgent ?: System.getProperty("http.agent")
}
