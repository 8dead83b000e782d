package com.fyber.fairbid.adtransparency.interceptors.applovin

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The AppLovin interceptor (nothing captures AppLovin's ad content: its metadata reads "not captured"). */
object AppLovinInterceptor : AbstractInterceptor() {
    /**
     * Only the name is set here; storage and lookup come from AbstractInterceptor.
     */
    override val network: String = Network.APPLOVIN.canonicalName
}
