package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay

/** A rewarded ad whose display gets the ad metadata found for its show ([RewardedMetadataCallback]). */
interface MetadataReportingRewardedAd {
    /**
     * Events for this ad go here, including the metadata lookup's result.
     */
    val adDisplay: AdDisplay
}
