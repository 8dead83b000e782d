package com.fyber.fairbid.adtransparency.interceptors.pangle

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The Pangle interceptor: nothing captures Pangle's ad content, so its metadata is reported as not captured. */
object PangleInterceptor : AbstractInterceptor() {
    /**
     * Only the name is set here; everything else comes from AbstractInterceptor.
     */
    override val network: String = Network.PANGLE.canonicalName
}
