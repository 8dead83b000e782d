package com.fyber.offerwall

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

/**
 * Builds a new interstitial handler on every invoke, using the application context rather than the
 * caller's context.
 */
class InterstitialHandlerProvider(val source: InterstitialHandlerConfig) : () -> Any {

    override fun invoke(): Any =
        MBNewInterstitialHandler(source.contextReference.applicationContext, null, source.adUnitId).apply {
            // Mute setting is applied before the handler is returned.
            playVideoMute(source.muteVideo)
        }
}
