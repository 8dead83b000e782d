/*
 * Wraps one IronSource demand-only rewarded instance as a loadable cached ad. Loading, either by
 * instance id or with programmatic markup, first registers this ad and the fetch future with the
 * shared rewarded listener. It then asks IronSource to load using the current foreground activity,
 * and showing likewise registers before calling IronSource. Availability is read from IronSource
 * on each call, and show always returns the same AdDisplay through which the listener reports
 * events.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.ironsource.mediationsdk.IronSource

internal class IronSourceCachedRewardedAd(
    private val instance: String,
    private val contextReference: ContextReference,
    private val rewardedListener: IronSourceRewardedListener,
    metadataProvider: IronSourceInterceptor,
    val adDisplay: AdDisplay
) : LoadableCachedAd() {

    val metadataProvider: MetadataProvider = metadataProvider

    /** Loads the instance; the shared listener completes [fetchResult]. */
    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedRewardedAd - load() called")
        // Registration must come before the load call so the listener can match callbacks for this
        // instance to this ad and future.
        rewardedListener.registerAdToLoad(instance, this, fetchResult)
        IronSource.loadISDemandOnlyRewardedVideo(contextReference.foregroundActivity, instance)
    }

    /** Loads the instance with the programmatic markup; the shared listener completes [fetchResult]. */
    override fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
        rewardedListener.registerAdToLoad(instance, this, fetchResult)
        IronSource.loadISDemandOnlyRewardedVideoWithAdm(contextReference.foregroundActivity, instance, pmnAd.markup)
    }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedRewardedAd - show() called")
        // When the ad is not available, NOT_READY is sent and IronSource is not called, but the
        // AdDisplay is still returned so the caller sees that result.
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedListener.registerAdToShow(instance, this)
            IronSource.showISDemandOnlyRewardedVideo(instance)
        }
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return IronSource.isISDemandOnlyRewardedVideoAvailable(instance)
    }
}
