/*
 * Passes Vungle playback callbacks for a cached interstitial into that ad's display signals. A
 * click goes to the ad's onClick, the one-argument end sets closeListener to true, a viewed event
 * sends a success result and then requests instance metadata, and an error sends a failed result.
 * The other callbacks only log or do nothing.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

class VunglePlayAdCallback(private val interstitialAd: VungleCachedInterstitialAd) : PlayAdCallback {

    override fun creativeId(creativeId: String?) = Unit

    override fun onAdClick(id: String) {
        interstitialAd.onClick()
    }

    override fun onAdEnd(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onClose() triggered")
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdStart(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
    }

    override fun onAdViewed(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onImpression() triggered")
        // Success is sent when the ad is viewed, not when it starts, so only viewed ads count as
        // displayed.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)

        // Metadata is requested after success is sent, and MetadataResultCallback receives the
        // result for this ad.
        interstitialAd.metadataProvider.getMetadataForInstance(
            Constants.AdType.INTERSTITIAL,
            interstitialAd.instanceId,
            MetadataResultCallback(interstitialAd)
        )
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedInterstitialAd - onShowError() triggered - id: $id - message: ${exception.localizedMessage}.")
        val errorMessage: String = exception.localizedMessage
        // Every playback error is reported as INTERNAL_ERROR, with the request failure derived
        // from the Vungle exception.
        interstitialAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    errorMessage,
                    exception.toRequestFailure()
                )
            )
        )
    }

    /**
     * This three-argument end does nothing, so closing is signalled only by the one-argument
     * onAdEnd.
     */
    override fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean) = Unit

    override fun onAdLeftApplication(id: String) = Unit

    override fun onAdRewarded(id: String) = Unit

}
