/*
 * Wraps an AdMob AdView as a cached banner: it builds the view lazily, loads it either plainly or
 * with PMN markup as the ad string, and passes AdMob callbacks on to the shared AdDisplay. load
 * and loadPmn first install an AdMobBannerAdListener that holds this object and the fetch future,
 * then run the loadAd call on uiExecutor. show sends the view, wrapped in AdViewDisplayable,
 * through displayEventStream and returns that same AdDisplay. Clicks and billable impressions
 * reach adDisplay; the other callbacks only log.
 */
package com.fyber.offerwall

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.concurrent.ExecutorService

class AdMobCachedBannerAd(
    networkInstanceId: String,
    private val activity: Activity,
    private val bannerOptions: InternalBannerOptions?,
    private val screenUtils: ScreenUtils,
    private val uiExecutor: ExecutorService,
    private val adDisplay: AdDisplay,
) : CachedAdEventHandler<AdMobCachedBannerAd>() {

    /**
     * Built on first access, usually when load or loadPmn sets the listener on the calling thread,
     * before any work is posted to uiExecutor; later calls reuse this one instance.
     */
    private val adView by lazy {
        AdView(activity).apply {
            adSize = AdUtils.getBannerAdSize(activity, screenUtils, bannerOptions)
            adUnitId = networkInstanceId
            setBackgroundColor(Color.TRANSPARENT)
            // layoutDirection exists only from API 17, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = View.LAYOUT_DIRECTION_INHERIT
            }
        }
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("AdMobCachedBannerAd - onFetchError() triggered - ${error.code} - ${error.message}.")
    }

    override fun onShowError(error: AdError) {
        Logger.debug("AdMobCachedBannerAd - onShowError() triggered - ${error.code} - ${error.message}.")
        adView.destroy()
    }

    override fun onImpression() {
        Logger.debug("AdMobCachedBannerAd - onImpression() triggered")
    }

    override fun onClick() {
        Logger.debug("AdMobCachedBannerAd - onClick() triggered")
        // Each click sends one true event, so repeated clicks give repeated events.
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("AdMobCachedBannerAd - onClose() triggered")
    }

    override fun onLoad(ad: AdMobCachedBannerAd) {
        Logger.debug("AdMobCachedBannerAd - onLoad() triggered")
    }

    override fun onBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    /**
     * Returns true whether or not a load has finished or the view was destroyed.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {
        Logger.debug("AdMobCachedBannerAd - onShow() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdViewDisplayable(adView)))
        return adDisplay
    }

    fun load(
        adRequestBuilder: AdRequest.Builder,
        fetchResult: SettableFuture<DisplayableFetchResult>,
    ) {
        Logger.debug("AdMobCachedBannerAd - load() called")

        // Set before posting loadAd, so the listener is in place to complete fetchResult when
        // AdMob answers.
        adView.adListener = AdMobBannerAdListener(this, fetchResult)

        uiExecutor.execute {
            loadAdRequest(
                banner = this,
                adRequestBuilder = adRequestBuilder
            )
        }
    }

    fun loadPmn(
        adRequestBuilder: AdRequest.Builder,
        pmnAd: PMNAd,
        fetchResult: SettableFuture<DisplayableFetchResult>
    ) {
        Logger.debug("AdMobCachedBannerAd - loadPmn() called. PMN = $pmnAd")

        // Null or empty markup fails the fetch at once with INTERNAL; no listener is set and no
        // load starts.
        if (pmnAd.markup.isNullOrEmpty()) {
            Logger.debug("AdMobCachedBannerAd - markup is null.")
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "PMN markup is null"
                    )
                )
            )
        } else {
            adView.adListener = AdMobBannerAdListener(this, fetchResult)

            // Add PMN to request
            adRequestBuilder.setAdString(pmnAd.markup)

            uiExecutor.execute {
                loadPmnRequest(
                    banner = this,
                    adRequestBuilder = adRequestBuilder
                )
            }
        }
    }

    /**
     * Runs only inside uiExecutor tasks; the builder is built there, not when load is called.
     */
    private fun loadAdRequest(
        banner: AdMobCachedBannerAd,
        adRequestBuilder: AdRequest.Builder
    ) {
        banner.adView.loadAd(adRequestBuilder.build())
    }

    /**
     * Same steps as loadAdRequest; the PMN markup already sits in the builder.
     */
    private fun loadPmnRequest(
        banner: AdMobCachedBannerAd,
        adRequestBuilder: AdRequest.Builder
    ) {
        banner.adView.loadAd(adRequestBuilder.build())
    }

}
