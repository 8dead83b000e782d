package com.fyber.fairbid.adtransparency.interceptors.chartboost

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The Chartboost interceptor (nothing captures Chartboost's ad content: its metadata is reported not captured). */
object ChartboostInterceptor : AbstractInterceptor() {
    /**
     * Only the network name is set; all behaviour comes from AbstractInterceptor.
     */
    override val network: String = Network.CHARTBOOST.canonicalName
}
