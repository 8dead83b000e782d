/*
 * Adapts one Chartboost rewarded ad to the mediation load and display contract. The first load
 * callback completes fetchFuture, either with the failure or with this object as the displayable
 * result, and a successful load stores the ad first. show() plays the ad only if it is cached,
 * otherwise it emits NOT_READY, and it always returns the shared adDisplay. The later ad callbacks
 * feed that adDisplay: an impression emits success and requests metadata for the location, a click
 * emits a click event, and the reward and close callbacks settle the reward and close listeners.
 */
package com.fyber.offerwall

import com.chartboost.sdk.ads.Rewarded
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostRewardedCachedAd(
    val location: String,
    metadataProvider: ChartboostInterceptor,
    val adDisplay: AdDisplay
) : AdEventListener<Rewarded, ChartboostLoadError, DisplayErrorHolder> {

    /**
     * Held through the MetadataProvider interface, while the constructor takes the Chartboost
     * interceptor specifically.
     */
    private val metadataProvider: MetadataProvider = metadataProvider

    lateinit var rewardedAd: Rewarded

    /**
     * Completed by whichever load callback arrives first; callers wait on it to learn the fetch
     * outcome.
     */
    val fetchFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    override fun onLoadError(loadError: ChartboostLoadError) {
        Logger.debug("ChartboostRewardedCachedAd - onLoadError() called")
        fetchFuture.set(DisplayableFetchResult(loadError.fetchFailure))
    }

    override fun onAdLoaded(ad: Rewarded) {
        Logger.debug("ChartboostRewardedCachedAd - onLoad() called")
        this.rewardedAd = ad
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun isAvailable(): Boolean {
        // The initialization check comes first because reading an unset lateinit throws; before
        // onAdLoaded this is false.
        return ::rewardedAd.isInitialized && rewardedAd.isCached()
    }

    override fun onClick() {
        Logger.debug("ChartboostRewardedCachedAd - onClick() called")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onReward() {
        Logger.debug("ChartboostRewardedCachedAd - onCompletion() called")
        adDisplay.rewardListener.set(true)
    }

    override fun onImpression() {
        Logger.debug("ChartboostRewardedCachedAd - onImpression() called")

        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)

        // Looks up metadata by REWARDED and this location; the outcome reaches
        // reportAdMetadataListener as Result.success or Result.failure.
        metadataProvider.getMetadataForInstance(
            Constants.AdType.REWARDED,
            location,
            object : MetadataStore.MetadataCallback {
                override fun onSuccess(adMetadata: MetadataReport) {
                    adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
                }

                override fun onError(error: MissingMetadataException) {
                    Logger.debug("ChartboostRewardedCachedAd - $error")
                    adDisplay.reportAdMetadataListener.set(Result.failure(error))
                }
            }
        )
    }

    override fun onClose() {
        Logger.debug("ChartboostRewardedCachedAd - onClose() called")

        //if onCompletion was not called then we can be sure that this was not completed
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }

        // The close signal goes out after the reward listener has been settled, so it is always
        // done by this point.
        adDisplay.closeListener.set(true)
    }

    override fun onShowError(displayFailure: DisplayErrorHolder) {
        Logger.debug("ChartboostRewardedCachedAd - onShowError() called")
        // Wraps the holder's display error into a failed DisplayResult on the display stream.
        adDisplay.displayEventStream.sendEvent(DisplayResult(displayFailure.displayError))
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostRewardedCachedAd - show() called")
        // When the ad is not cached, no show call is made; the caller still gets adDisplay and
        // sees NOT_READY on its display stream.
        if (isAvailable() && ::rewardedAd.isInitialized) {
            rewardedAd.show()
        } else {
            Logger.error(
                "ChartboostRewardedCachedAd - Rewarded was not loaded"
            )
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }
}
