package com.fyber.fairbid.adtransparency.interceptors.admob

import android.app.Activity
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network

/** The AdMob interceptor: nothing captures AdMob's ad content, so its metadata is reported as not captured. */
object AdMobInterceptor : AbstractInterceptor() {
    /**
     * The base class resolves this name with Network.fromName to learn whether the configuration
     * asks for AdMob metadata.
     */
    override val network: String = Network.ADMOB.canonicalName

    /** Captures nothing from AdMob's ad activity. */
    fun processAdActivity(activity: Activity, adType: Constants.AdType) = Unit

    /** The ad type AdMob's ad activity shows: unknown, as nothing reads it. */
    fun getAdTypeFromActivity(activity: Activity): Constants.AdType = Constants.AdType.UNKNOWN
}
