/*
 * Wraps an AdMob rewarded ad so the mediation layer can load, show and track it. load or loadPmn
 * asks the AdMob SDK for an ad, passing a load callback built from this object and the fetch
 * future; onLoad then stores the ad, and isAvailable is true while one is stored. show checks for
 * a stored ad and a foreground activity, then shows the ad on the UI executor with a callback
 * built from this object. The on* methods turn ad events into results on the shared AdDisplay:
 * display results, clicks, impressions, reward, close and ad metadata.
 */
package com.fyber.offerwall

import android.app.Activity

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.adtransparency.interceptors.admob.AdMobInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd

import java.util.concurrent.ExecutorService

class AdMobCachedRewardedAd(
    val networkInstanceId: String,
    val contextReference: ContextReference,
    val uiExecutor: ExecutorService,
    val rewardedAdActivityInterceptor: ActivityMatchCallback,
    val adapter: AdMobNetworkAdapter,
    metadataProvider: AdMobInterceptor,
    val adDisplay: AdDisplay
) : CachedAdEventHandler<RewardedAd>() {

    /**
     * The loaded ad, which show needs in order to proceed; onLoad sets it, and fetch and show
     * errors clear it.
     */
    var rewardedAd: RewardedAd? = null
    val metadataProvider: MetadataProvider = metadataProvider

    override fun onLoad(ad: RewardedAd) {
        Logger.debug("AdMobCachedRewardedAd - onLoad() triggered")
        rewardedAd = ad
    }

    override fun onFetchError(error: AdError) =
        Logger.debug("AdMobCachedRewardedAd - onFetchError() triggered - " +
                "${error.code} - ${error.message}.").also {
            // Dropping the ad makes isAvailable false, so a later show sends NOT_READY instead of
            // trying to show.
            rewardedAd = null
        }

    override fun onShowError(error: AdError) =
        Logger.debug("AdMobCachedRewardedAd - onShowError() triggered - " +
                "${error.code} - ${error.message}.").also {
            // The ad is cleared before the error is reported, so a retried show reports NOT_READY
            // until a new load succeeds.
            rewardedAd = null
            // This undoes the registration made in showAd.
            contextReference.removeLifecycleCallbacks(
                rewardedAdActivityInterceptor
            )
            DisplayResult(AdUtils.toDisplayError(error)).let {
                adDisplay.displayEventStream.sendEvent(it)
            }
        }

    override fun onClick() =
        Logger.debug("AdMobCachedRewardedAd - onClick() triggered")
            .also { adDisplay.clickEventStream.sendEvent(true) }

    /**
     * Only sets the billable impression flag; unlike onImpression it sends no display event and
     * requests no metadata.
     */
    override fun onBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onImpression() =
        Logger.debug("AdMobCachedRewardedAd - onImpression() triggered")
            .also {
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
            // Metadata is requested after the display success is sent; either outcome completes
            // reportAdMetadataListener with a Result, success carrying the report and failure
            // carrying the MissingMetadataException.
            this.metadataProvider.getMetadataForInstance(
                Constants.AdType.REWARDED,
                networkInstanceId,
                object : MetadataStore.MetadataCallback {
                    override fun onSuccess(metadata: MetadataReport) {
                        adDisplay.reportAdMetadataListener.set(Result.success(metadata))
                    }

                    override fun onError(error: MissingMetadataException) {
                        Logger.debug("AdMobCachedRewardedAd - $error")
                        adDisplay.reportAdMetadataListener.set(Result.failure(error))
                    }
                })
        }

    override fun onClose() =
            Logger.debug("AdMobCachedRewardedAd - onClose() triggered")
            .also {
                // False is set only if onCompletion has not already set true, so closing before
                // the reward is earned gives no reward while an earned reward is kept.
                if (!adDisplay.rewardListener.isDone) {
                    adDisplay.rewardListener.set(false)
                }
                adDisplay.closeListener.set(true)
            }

    /**
     * Returns adDisplay at once on every path; the outcome arrives later on its streams and
     * listeners.
     */
    override fun show(): AdDisplay {
        Logger.debug("AdMobCachedRewardedAd - show() called")

        // Three outcomes: ad stored and an activity in front means show on the UI executor; ad
        // stored but no foreground activity means an INTERNAL_ERROR display result; no ad means
        // NOT_READY.
        if (isAvailable()) {
            val foregroundActivity = contextReference.foregroundActivity

            if (foregroundActivity != null) {
                // The show runs later on the UI executor, so showAd reads the ad again there
                // instead of using the one checked here.
                uiExecutor.execute {
                    showAd(this, foregroundActivity)
                }
            } else {
                adDisplay.displayEventStream.sendEvent(
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's no activity to start showing the ad",
                            RequestFailure.INTERNAL
                        )
                    )
                )
            }
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    override fun isAvailable() = rewardedAd != null

    /** The user earned the reward. */
    fun onCompletion() {
        Logger.debug("AdMobCachedRewardedAd - onCompletion() triggered")
        adDisplay.rewardListener.set(true)
    }

    fun load(adRequestBuilder: AdRequest.Builder, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdMobCachedRewardedAd - load() called")
        // The !! throws if contextReference has no application context; this object and the fetch
        // future go to AdMobRewardedLoadCallback, which receives the SDK's load result.
        RewardedAd.load(
            contextReference.applicationContext!!, networkInstanceId, adRequestBuilder.build(),
            AdMobRewardedLoadCallback(this, fetchResult)
        )
    }

    fun loadPmn(adRequestBuilder: AdRequest.Builder, pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdMobCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
        // Programmatic loads put the PMN markup into the request as its ad string, then follow the
        // normal load path.
        adRequestBuilder.setAdString(pmnAd.markup)
        load(adRequestBuilder, fetchResult)
    }

    private companion object {
        // Runs on the UI executor with the current foreground activity
        fun showAd(cachedAd: AdMobCachedRewardedAd, activity: Activity) {
            cachedAd.rewardedAd?.let { ad ->
                if (cachedAd.adapter.isAdTransparencyEnabledFor(Constants.AdType.REWARDED)) {
                    cachedAd.contextReference.addInterceptor(cachedAd.rewardedAdActivityInterceptor)
                }
                // One callback object serves both as the full-screen content callback and as the
                // reward listener passed to show.
                val callback = AdMobRewardedCallback(cachedAd)
                ad.fullScreenContentCallback = callback
                ad.show(activity, callback)
            } ?: run {
                // Reached when the ad was cleared between show and this run on the UI executor.
                Logger.error("AdMobCachedRewardedAd - Rewarded ad was not loaded")
            }
        }
    }
}
