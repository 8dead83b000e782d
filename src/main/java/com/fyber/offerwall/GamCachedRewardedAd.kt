/*
 * Holds one Google Ad Manager rewarded ad and turns its SDK callbacks into events on the shared
 * AdDisplay. load() starts RewardedAd.load with a GamRewardedLoadCallback that gets this object
 * and the fetch future. onLoad keeps the ad it is given, and onFetchError or onShowError clear it
 * again; isAvailable() only checks that field. show() posts showAd to the UI executor with the
 * foreground activity. Impression, click, close and billable impression callbacks then complete
 * the AdDisplay's streams and listeners.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.concurrent.ExecutorService

internal class GamCachedRewardedAd(
    private val networkInstanceId: String,
    private val contextReference: ContextReference,
    private val uiExecutor: ExecutorService,
    private val rewardedAdActivityInterceptor: ActivityMatchCallback,
    private val adapter: GamAdapter,
    metadataProvider: GamInterceptor,
    val adDisplay: AdDisplay
) : CachedAdEventHandler<RewardedAd>() {

    private val metadataProvider: MetadataProvider = metadataProvider

    /**
     * Null until onLoad runs. Both isAvailable() and showAd read it.
     */
    private var rewardedAd: RewardedAd? = null

    companion object {
        /**
         * Runs later on the UI executor, so the ad is read again here. If it was cleared after
         * show() checked it, only an error is logged and no display event is sent.
         */
        fun showAd(ad: GamCachedRewardedAd, activity: Activity) {
            val rewardedAd = ad.rewardedAd
            if (rewardedAd != null) {
                // The activity interceptor is added only when ad transparency is on for rewarded
                // ads. onShowError removes it through removeLifecycleCallbacks.
                if (ad.adapter.isAdTransparencyEnabledFor(Constants.AdType.REWARDED)) {
                    ad.contextReference.addInterceptor(ad.rewardedAdActivityInterceptor)
                }
                // A single callback object serves as both the full-screen content callback and the
                // reward listener for this show.
                val rewardedAdCallback = GamRewardedAdCallback(ad)
                rewardedAd.fullScreenContentCallback = rewardedAdCallback
                rewardedAd.show(activity, rewardedAdCallback)
            } else {
                Logger.error("GAMCachedRewardedAd - Rewarded ad was not loaded")
            }
        }
    }

    override fun isAvailable(): Boolean = rewardedAd != null

    /**
     * Always returns the same adDisplay, and results arrive on its streams. With no ad it sends
     * NOT_READY at once. With an ad but no foreground activity it sends an INTERNAL_ERROR result.
     * Otherwise the outcome comes later from the SDK callbacks.
     */
    override fun show(): AdDisplay {
        Logger.debug("GAMCachedRewardedAd - show() called")
        if (isAvailable()) {
            val foregroundActivity = contextReference.foregroundActivity
            if (foregroundActivity != null) {
                uiExecutor.execute { showAd(this, foregroundActivity) }
            } else {
                adDisplay.displayEventStream.sendEvent(
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's no activity to start showing the ad", RequestFailure.INTERNAL
                        )
                    )
                )
            }
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }

    override fun onLoad(ad: RewardedAd) {
        Logger.debug("GAMCachedRewardedAd - onLoad() triggered")
        rewardedAd = ad
    }

    override fun onClick() {
        Logger.debug("GAMCachedRewardedAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onImpression() {
        Logger.debug("GAMCachedRewardedAd - onImpression() triggered")
        // SUCCESS is sent before the metadata lookup. reportAdMetadataListener is then completed
        // on both the success and the error path.
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        metadataProvider.getMetadataForInstance(
            Constants.AdType.REWARDED,
            networkInstanceId,
            object : MetadataStore.MetadataCallback {
                override fun onSuccess(adMetadata: MetadataReport) {
                    adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
                }

                override fun onError(error: MissingMetadataException) {
                    Logger.debug("GAMCachedRewardedAd - $error")
                    adDisplay.reportAdMetadataListener.set(Result.failure(error))
                }
            })
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("GAMCachedRewardedAd - onFetchError() triggered - ${error.code} - ${error.message}.")
        rewardedAd = null
    }

    override fun onShowError(error: AdError) {
        Logger.debug("GAMCachedRewardedAd - onShowError() triggered - ${error.code} - ${error.message}.")
        rewardedAd = null
        contextReference.removeLifecycleCallbacks(rewardedAdActivityInterceptor)
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(error)))
    }

    override fun onClose() {
        Logger.debug("GAMCachedRewardedAd - onClose() triggered")
        // If nothing set the reward result before close, it is completed as false. The isDone
        // check leaves an earlier result untouched.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    fun load(adRequestBuilder: AdManagerAdRequest.Builder, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("GAMCachedRewardedAd - load() called")
        // The !! fails if applicationContext is null. load() never sets the fetch future itself;
        // it only passes it on to GamRewardedLoadCallback.
        RewardedAd.load(
            contextReference.applicationContext!!, networkInstanceId, adRequestBuilder.build(),
            GamRewardedLoadCallback(this, fetchResult)
        )
    }
}
