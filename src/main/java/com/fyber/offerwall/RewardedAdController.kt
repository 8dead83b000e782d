package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData

/** The test suite's controller of a rewarded placement ([namedEntry]), told about its ad. */
internal interface RewardedAdController {
    val namedEntry: NamedEntry

    /** The impression data of the ad ready to show (waits for it). */
    val impressionData: ImpressionData?

    fun onAvailable(impressionData: ImpressionData)
    fun onAdUnavailable()
    fun onRequestStarted()
    fun onAdHidden()
}
