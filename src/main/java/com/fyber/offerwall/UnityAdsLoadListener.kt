/*
 * Settles one pending Unity Ads fetch from the SDK's load callbacks. Callbacks for a placement
 * other than the cached ad's instance id are logged and ignored, so each listener acts only on its
 * own ad. A load marks the ad available and completes the future with it. A failure maps the SDK
 * error to a fetch failure, completes the future with it and marks the ad unavailable.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

class UnityAdsLoadListener(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val fullscreenCachedAd: UnityAdsFullscreenCachedAd,
) : IUnityAdsLoadListener {

    /**
     * The instance id is captured once, when the listener is built, and compared by string
     * equality with each callback's placement id.
     */
    val expectedPlacementId = fullscreenCachedAd.instanceId

    override fun onUnityAdsAdLoaded(placementId: String) {
        if (expectedPlacementId != placementId) {
            Logger.warn("onUnityAdsAdLoaded called for placementId: $placementId " +
                "but expected placement was $expectedPlacementId. Disregarding this callback")
            return
        }

        // The ad is marked available before the future is set (and only for the matching
        // placement), so whoever the future wakes finds it available.
        fullscreenCachedAd.available.set(true)
        fetchResult.set(DisplayableFetchResult(fullscreenCachedAd))
        Logger.debug("${fullscreenCachedAd.getLogTag()} - onLoad() called for instance id: ${fullscreenCachedAd.instanceId}")
    }

    override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {

        if (expectedPlacementId != placementId) {
            Logger.warn("onUnityAdsFailedToLoad called for placementId: $placementId " +
                "but expected placement was $expectedPlacementId. Disregarding this callback")
            return
        }

        // NO_FILL and TIMEOUT map to their predefined failures. Initialization, internal and
        // invalid-argument errors become INTERNAL failures that carry the SDK message. Any other
        // error becomes UNKNOWN, which does not keep the message.
        val fetchFailure = when (error) {
            UnityAds.UnityAdsLoadError.NO_FILL -> FetchFailure.NO_FILL
            UnityAds.UnityAdsLoadError.TIMEOUT -> FetchFailure.TIMEOUT
            UnityAds.UnityAdsLoadError.INITIALIZE_FAILED,
            UnityAds.UnityAdsLoadError.INTERNAL_ERROR,
            UnityAds.UnityAdsLoadError.INVALID_ARGUMENT -> FetchFailure(RequestFailure.INTERNAL, message)
            else -> FetchFailure.UNKNOWN
        }

        fetchResult.set(DisplayableFetchResult(fetchFailure))
        Logger.debug(
            "${fullscreenCachedAd.getLogTag()} - onFetchError() triggered " +
                    "for instance id: ${fullscreenCachedAd.instanceId} with message \"$message\""
        )
        fullscreenCachedAd.available.set(false)
    }
}
