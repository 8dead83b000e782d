/*
 * Loads and shows a Unity Ads banner for one placement. load needs a foreground activity: without
 * one it fails the fetch at once with INTERNAL, otherwise it builds the banner on the executor.
 * There, UnityBannerListener reports the load outcome into the fetch future. show sends either a
 * display wrapping the banner or NOT_READY through adDisplay's event stream.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.concurrent.ExecutorService

internal class UnityBannerCachedAd constructor(
    private val placementId: String,
    private val screenUtils: ScreenUtils,
    private val contextReference: ContextReference,
    private val executor: ExecutorService,
    val adDisplay: AdDisplay
) :
    AdInstance() {

    /**
     * Set in createBanner right after load() is requested, so it is non-null before loading
     * finishes; isAvailable checks only this field.
     */
    private var bannerView: BannerView? = null

    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("UnityAdsBannerCachedAd - load() called")
        val activity = contextReference.foregroundActivity
        if (activity != null) {
            executor.execute {
                createBanner(activity, fetchResult)
            }
        } else {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "No activity")))
        }
    }

    private fun createBanner(activity: Activity, fetchResult: SettableFuture<DisplayableFetchResult>) {
        BannerView(
            activity, placementId, if (screenUtils.isTablet) {
                UnityBannerSize(728, 90)
            } else {
                UnityBannerSize(320, 50)
            },
        ).apply {
            listener = UnityBannerListener(fetchResult, this@UnityBannerCachedAd)
            load()
            bannerView = this
        }
    }

    override fun isAvailable(): Boolean {
        return bannerView != null
    }

    override fun show(): AdDisplay {
        Logger.debug("UnityAdsBannerCachedAd - show() called")
        // The same adDisplay is returned either way; callers learn the outcome from the event sent
        // on its stream.
        return adDisplay.also {
            val bannerView = this.bannerView
            if (bannerView != null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult(UnityBannerDisplay(bannerView, screenUtils)))
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
    }
}
