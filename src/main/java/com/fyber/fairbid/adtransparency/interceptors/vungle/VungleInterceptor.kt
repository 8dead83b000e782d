package com.fyber.fairbid.adtransparency.interceptors.vungle

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The Vungle interceptor (one, [INSTANCE]); nothing captures Vungle's ads here, so it reports them not captured. */
class VungleInterceptor private constructor() : AbstractInterceptor() {
    override val network: String = Network.VUNGLE.canonicalName

    companion object {
        @JvmField
        val INSTANCE = VungleInterceptor()
    }
}
