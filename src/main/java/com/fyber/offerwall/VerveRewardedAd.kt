package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay

/** HyBid's rewarded ad of a zone, loading from the zone, or from the winning bid's markup when there is one. */
class VerveRewardedAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    adMarkup: String?,
    adDisplay: AdDisplay
) : VerveRewardedAdBase(verveSDKAPIWrapper, context, zoneId, adMarkup, adDisplay)
