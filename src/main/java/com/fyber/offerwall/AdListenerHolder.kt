package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.atomic.AtomicReference

/**
 * The app's ad listeners, by format: a primary slot (the public API's setters) and a secondary
 * one (the test suite's) each.
 */
class AdListenerHolder {
    /**
     * Atomic references let the listeners be set and read on different threads without locking.
     * Null means no listener.
     */
    @JvmField
    val listener = AtomicReference<InterstitialListener?>()

    @JvmField
    val secondaryListener = AtomicReference<InterstitialListener?>()

    @JvmField
    val rewardedAdListener = AtomicReference<RewardedListener?>()

    /**
     * Rewarded interstitials use the rewarded listener type, in a slot of their own.
     */
    @JvmField
    val rewardedInterstitialAdListener = AtomicReference<RewardedListener?>()

    @JvmField
    val bannerListener = AtomicReference<BannerListener?>()

    @JvmField
    val secondaryBannerListener = AtomicReference<BannerListener?>()
}
