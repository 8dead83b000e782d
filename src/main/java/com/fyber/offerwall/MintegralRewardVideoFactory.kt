package com.fyber.offerwall

import com.mbridge.msdk.out.MBRewardVideoHandler

/**
 * Each call builds a new handler bound to the application context, not rewardedAd.context itself. Mute
 * is applied before the handler is returned.
 */
internal class MintegralRewardVideoFactory(private val rewardedAd: MintegralCachedRewardedAd) : () -> MBRewardVideoHandler {

    override fun invoke(): MBRewardVideoHandler =
        MBRewardVideoHandler(rewardedAd.context.applicationContext, null, rewardedAd.instanceId).also {
            it.playVideoMute(rewardedAd.muteVideo)
        }
}
