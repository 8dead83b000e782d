/*
 * Each invocation builds a new interstitial handler from the source ad's application context and
 * instance id, then applies its mute setting.
 */
package com.fyber.offerwall

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

class InterstitialHandlerProvider(val source: MintegralCachedInterstitialAd) : () -> Any {

    override fun invoke(): Any =
        MBNewInterstitialHandler(source.context.applicationContext, null, source.instanceId).apply {
            playVideoMute(source.muteVideo)
        }
}
