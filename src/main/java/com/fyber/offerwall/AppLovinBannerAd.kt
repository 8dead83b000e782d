/*
 * Wraps an AppLovin banner view as a cached ad: construction queues creation of the view on
 * uiExecutor, loadBanner wires a listener and starts a load, and show passes the view to the
 * display stream. All three queue their work on the same executor, so the view is in place before
 * later tasks read it only if that executor runs tasks in submission order.
 */
package com.fyber.offerwall

import android.app.Activity
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal class AppLovinBannerAd(
        private val instanceId: String,
        activity: Activity,
        screenUtils: ScreenUtils,
        appLovinSdk: AppLovinSdk,
        val fetchFuture: SettableFuture<DisplayableFetchResult>,
        private val uiExecutor: ExecutorService,
        val adDisplay: AdDisplay,
        private val bannerAdFactory: BannerAdFactory
) : CachedAd {

    /**
     * Tablets get the leaderboard size; every other device gets the standard banner size.
     */
    private val bannerSize = if (screenUtils.isTablet) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER

    /**
     * Written only from a uiExecutor task, and stays null until the creation task queued in init
     * has run.
     */
    var adView: AppLovinAdView? = null

    interface BannerAdFactory {
        fun createAdView(
                instanceId: String,
                appLovinSdk: AppLovinSdk,
                bannerSize: AppLovinAdSize,
                activity: Activity
        ): AppLovinAdView
    }

    class DefaultBannerAdFactory: BannerAdFactory {
        override fun createAdView(
                instanceId: String,
                appLovinSdk: AppLovinSdk,
                bannerSize: AppLovinAdSize,
                activity: Activity
        ): AppLovinAdView =
                AppLovinAdView(appLovinSdk, bannerSize, instanceId, activity)
    }

    init {
        uiExecutor.execute {
            adView = bannerAdFactory.createAdView(instanceId, appLovinSdk, bannerSize, activity)
        }
    }

    /**
     * Returns adDisplay at once; the ready or not-ready result arrives later through its
     * displayEventStream.
     */
    override fun show(): AdDisplay = adDisplay.apply {
        uiExecutor.execute {
            adView?.let {
                displayEventStream.sendEvent(DisplayResult(AppLovinBannerWrapper(it)))
            } ?: displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    /**
     * Reports availability whether or not a banner has loaded.
     */
    override fun isAvailable(): Boolean = true

    fun loadBanner() {
        uiExecutor.execute {
            adView?.let {
                // A single listener instance receives the load, click and display callbacks for
                // this ad.
                AppLovinBannerAdListener(this).apply {
                    it.setAdLoadListener(this)
                    it.setAdClickListener(this)
                    it.setAdDisplayListener(this)
                }
                it.loadNextAd()
            } ?: run {
                // Without a view nothing can load, so the fetch is completed as a configuration
                // error rather than left pending.
                val failure = FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No banner ad")
                fetchFuture.set(DisplayableFetchResult(failure))
            }
        }
    }
}
