/*
 * Holds a myTarget interstitial for one slot, creating it on first use and showing it on demand.
 * isAvailable() always reports true, whatever the ad's state.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.my.target.ads.InterstitialAd

internal class MyTargetCachedInterstitialAd(
    slotId: Int,
    private val context: Context,
    val adDisplay: AdDisplay
) : MyTargetCachedAd() {

    /**
     * The InterstitialAd is built from slotId and context on the first read of interstitialAd, and
     * that same instance is returned afterwards.
     */
    private val interstitialAdLazy = lazy { InterstitialAd(slotId, context) }
    val interstitialAd: InterstitialAd
        get() = interstitialAdLazy.value

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedInterstitialAd - show() called")
        interstitialAd.show()
        return adDisplay
    }

    override fun isAvailable() = true
}
