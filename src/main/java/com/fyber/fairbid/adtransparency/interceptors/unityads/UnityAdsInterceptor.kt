/*
 * A single interceptor object that reports under the Unity Ads network's canonical name and
 * inherits all other behaviour.
 */
package com.fyber.fairbid.adtransparency.interceptors.unityads

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.mediation.Network

/** The UnityAds interceptor. */
object UnityAdsInterceptor : AbstractInterceptor() {
    override val network: String = Network.UNITYADS.canonicalName
}
