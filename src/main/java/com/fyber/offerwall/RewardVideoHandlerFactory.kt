/*
 * Creates a Mintegral bid rewarded-video handler for the cached ad's instance id on the
 * application context, with mute set from the config.
 */
package com.fyber.offerwall

import com.mbridge.msdk.out.MBBidRewardVideoHandler

internal class RewardVideoHandlerFactory(private val config: MintegralCachedRewardedAd) : () -> MBBidRewardVideoHandler?{
    override fun invoke(): MBBidRewardVideoHandler? {
        val context = config.context.applicationContext
        return MBBidRewardVideoHandler(context, null, config.instanceId).apply {
            playVideoMute(config.muteVideo)
        }
    }
}
