/*
 * Runs the marketplace adapter for app 120001 with StandInAds answering its ad calls. It starts
 * the adapter, fetches interstitial, rewarded and banner ads from auction answers given as JSON,
 * and shows the filled ones. Fetch and show post work to the main looper, so the test idles the
 * looper before it waits on the futures the adapter returns.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.placements.Placement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MarketplaceAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screenUtils = ScreenUtils(activity)
    private val contextRef = ContextReference().apply { attach(activity) }
    /**
     * The adapter is initialised with the marketplace JSON configuration and started when the test
     * instance is built, so each test begins with a started adapter.
     */
    private val adapter = MarketplaceAdapter(contextRef, "120001").apply {
        init(AdapterConfiguration(AdapterConfiguration.marketplaceAdapterJson), contextRef,
            Executors.newSingleThreadScheduledExecutor(), screenUtils)
        start()
    }

    /**
     * Uses the placement id as the network instance id and wraps the answer in a BidResponse. It
     * then idles the main looper once and waits at most two seconds for the fetch result.
     */
    private fun fetch(adType: AdType, placementId: Int, answer: String) = adapter.fetch(
        FetchOptions.builder("FyberMarketplace", adType, screenUtils)
            .networkInstanceId("$placementId")
            .setPlacement(Placement(placementId, "p", adType, emptyList(), false, false))
            .setBid(BidResponse(JSONObject(answer), emptyMap(), 1.0)).build()
    ).future.also { shadowOf(Looper.getMainLooper()).idle() }.get(2, TimeUnit.SECONDS)

    @Test
    fun loadsAndShowsExchangeAdsFromTheAuctionAnswer() {
        assertTrue(adapter.adapterStarted.get(1, TimeUnit.SECONDS))
        // An answer whose ad has no markup fails as UNAVAILABLE instead of succeeding.
        assertEquals(RequestFailure.UNAVAILABLE, fetch(AdType.INTERSTITIAL, 1001, """{"ad": {}}""").fetchFailure?.errorType)

        assertTrue(fetch(AdType.REWARDED, 1002, """{"ad": {"markup": "<html/>"}}""").isSuccess)
        // Shows by the same instance id string that the fetch used.
        val rewarded = adapter.show(AdType.REWARDED, "1002", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rewarded.adDisplayedListener.get(1, TimeUnit.SECONDS))
        // the ad stays open until the host closes it
        StandInAds.close()
        shadowOf(Looper.getMainLooper()).idle()
        // Reward and close both complete only after StandInAds.close and another pass of the main
        // looper.
        assertTrue(rewarded.rewardListener.get(1, TimeUnit.SECONDS))
        assertTrue(rewarded.closeListener.get(1, TimeUnit.SECONDS))

        // Banner answers add width and height. The displayed banner exposes a real view whose
        // width is the 320 from the answer.
        assertTrue(fetch(AdType.BANNER, 1003, """{"ad": {"markup": "<html/>", "width": 320, "height": 50}}""").isSuccess)
        val banner = adapter.show(AdType.BANNER, "1003", null)
        shadowOf(Looper.getMainLooper()).idle()
        val result: DisplayResult = banner.displayEventStream.firstEventFuture.get(1, TimeUnit.SECONDS)
        assertNotNull(result.bannerWrapper?.getRealBannerView())
        assertEquals(320, result.bannerWrapper?.getAdWidth())
    }
}
