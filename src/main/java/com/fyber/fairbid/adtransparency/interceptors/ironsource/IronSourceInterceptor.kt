package com.fyber.fairbid.adtransparency.interceptors.ironsource

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The ironSource interceptor (nothing captures ironSource's ad content: its metadata is reported not captured). */
object IronSourceInterceptor : AbstractInterceptor() {
    /**
     * Only the name is set here; storing and lookup come from AbstractInterceptor.
     */
    override val network: String = Network.IRONSOURCE.canonicalName
}
