package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

/**
 * Maps Unity Ads show callbacks onto the cached ad's display, click and close handling.
 */
internal class UnityAdsShowListener(
    private val fullscreenCachedAd: UnityAdsFullscreenCachedAd,
    private val onCloseAction: (UnityAds.UnityAdsShowCompletionState) -> Unit
) : IUnityAdsShowListener {

    /**
     * Notifies when a fullscreen ad finished playback for any reason.
     *
     * @param placementId The placement id of the ad
     * @param state The state of the completion
     */
    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
        Logger.debug("UnityAdsFullscreenAdShowListener - ad for \"$placementId\" was closed with state \"${state.name}\"")
        // The close action runs before the cached ad's own close handling.
        onCloseAction(state)
        fullscreenCachedAd.onClose()
    }

    /**
     * Notifies when an ad fails to show.
     *
     * @param placementId The placement id of the ad
     * @param error The UnityAds error code that relates to the failure
     * @param message A human-readable description of the error
     */
    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
        Logger.debug("${fullscreenCachedAd.getLogTag()} - onShowError() triggered for instance id: ${fullscreenCachedAd.instanceId} with message \"${message}\"")
        fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                when (error) {
                    // Both errors mean the ad can't be shown yet, so they share NOT_READY. The
                    // when has no else, so it must list every UnityAdsShowError constant to
                    // compile.
                    UnityAds.UnityAdsShowError.NOT_INITIALIZED,
                    UnityAds.UnityAdsShowError.NOT_READY -> DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, message)
                    UnityAds.UnityAdsShowError.NO_CONNECTION -> DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, message)
                    // Showing an ad that is already on screen is reported as reuse.
                    UnityAds.UnityAdsShowError.ALREADY_SHOWING -> DisplayResult.Error(DisplayResult.ErrorType.AD_REUSED, message)
                    // Argument, player and internal errors all become INTERNAL_ERROR. The message
                    // keeps Unity's detail.
                    UnityAds.UnityAdsShowError.INVALID_ARGUMENT,
                    UnityAds.UnityAdsShowError.VIDEO_PLAYER_ERROR,
                    UnityAds.UnityAdsShowError.INTERNAL_ERROR -> DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message)
                    UnityAds.UnityAdsShowError.TIMEOUT -> DisplayResult.Error(DisplayResult.ErrorType.TIMEOUT, message)
                }
            )
        )
    }

    /**
     * Notifies when the ad starts playing correctly
     *
     * @param placementId The placement id of the ad
     */
    override fun onUnityAdsShowStart(placementId: String) {
        Logger.debug("${fullscreenCachedAd.getLogTag()} - onImpression() triggered for instance id: ${fullscreenCachedAd.instanceId}")
        // Show start counts as display success. Metadata is requested only after that.
        fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        fullscreenCachedAd.metadataProvider.getMetadataForInstance(fullscreenCachedAd.adType, fullscreenCachedAd.instanceId, UnityAdsMetadataCallback(fullscreenCachedAd))
    }

    /**
     * Notifies when the ad is clicked on.
     *
     * @param placementId The placement id of the ad
     */
    override fun onUnityAdsShowClick(placementId: String) {
        Logger.debug("${fullscreenCachedAd.getLogTag()} - onClick() for instance id: ${fullscreenCachedAd.instanceId} triggered")
        // Each click emits true on the click stream.
        fullscreenCachedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
