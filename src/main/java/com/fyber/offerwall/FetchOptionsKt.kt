/*
 * Helpers on FetchOptions that find the network configuration matching a fetch and give its ad
 * type a readable name.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement

/**
 * Returns null for the dummy placement or when nothing matches. It searches the networks of every
 * ad unit and returns the first one whose name, ad type and instance id all match the options.
 */
internal fun FetchOptions.findNetworkModel(): NetworkModel? = placement
    .takeUnless { it == Placement.DUMMY_PLACEMENT }
    ?.adUnits
    ?.flatMap { adUnit -> adUnit.networks }
    ?.find { networkModel ->
        networkModel.name == networkName
                && networkModel.adType == adType
                && networkModel.instanceId == networkInstanceId
    }

internal fun FetchOptions.adTypeName(): String {
    return when (adType) {
        // Only a banner whose size is MREC gets the label "MREC". Any other banner, or any other
        // ad type, falls back to adType.toString().
        Constants.AdType.BANNER -> internalBannerOptions?.bannerSize.takeIf { it == BannerSize.MREC }?.let { "MREC" }
        else -> null
    } ?: adType.toString()
}
