/*
 * Builds a muted or unmuted Mintegral bid interstitial video handler for the cached ad's instance,
 * using the application context.
 */
package com.fyber.offerwall

import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler

class InterstitialVideoCreator(private val source: MintegralCachedInterstitialAd) : () -> Any {
    override fun invoke(): Any {
        val ctx = source.context.applicationContext
        val ad = MBBidInterstitialVideoHandler(ctx, null, source.instanceId)
        ad.playVideoMute(source.muteVideo)
        return ad
    }
}
