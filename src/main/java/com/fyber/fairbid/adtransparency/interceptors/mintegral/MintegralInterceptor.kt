package com.fyber.fairbid.adtransparency.interceptors.mintegral

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The Mintegral interceptor; nothing captures Mintegral's ads here, so it reports them not captured. */
object MintegralInterceptor : AbstractInterceptor() {
    /**
     * Only the name is set; storage and lookup come from AbstractInterceptor.
     */
    override val network: String = Network.MINTEGRAL.canonicalName
}
