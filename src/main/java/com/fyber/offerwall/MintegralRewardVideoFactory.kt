package com.fyber.offerwall

import com.mbridge.msdk.out.MBRewardVideoHandler

/**
 * Each call builds a new handler bound to the application context, not params.context itself. Mute
 * is applied before the handler is returned.
 */
internal class MintegralRewardVideoFactory(private val params: MintegralCachedRewardedAd) : () -> MBRewardVideoHandler {

    override fun invoke(): MBRewardVideoHandler =
        MBRewardVideoHandler(params.context.applicationContext, null, params.instanceId).also {
            it.playVideoMute(params.muteVideo)
        }
}
