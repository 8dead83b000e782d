package com.fyber.offerwall

import android.content.Context
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd
import net.pubnative.lite.sdk.views.HyBidAdView

/** Makes the HyBid SDK's ads: a banner view, and a rewarded ad of a zone that starts loading (from the zone or from markup). */
class VerveSdkApiWrapper {
    fun newHyBidAdView(context: Context): HyBidAdView = HyBidAdView(context)

    fun getRewardedAd(context: Context, zoneId: String, listener: VerveRewardedListener): HyBidRewardedAd =
        HyBidRewardedAd(context, zoneId, listener).apply { load() }

    fun getRewardedAdForMarkup(context: Context, zoneId: String, markup: String, listener: VerveRewardedListener): HyBidRewardedAd =
        HyBidRewardedAd(context, zoneId, listener).apply { prepareCustomMarkup(markup) }
}
