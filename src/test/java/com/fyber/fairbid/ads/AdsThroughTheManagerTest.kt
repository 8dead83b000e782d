/*
 * Drives the public Interstitial, Rewarded and Banner calls against a started SDK and checks their
 * outcome only through listener callbacks, the server log and the banner's views. One recorder
 * object is registered as the listener of all three ad types and turns each callback into a string
 * such as "available 1001", appended to a shared list. Because callbacks arrive asynchronously,
 * every check first waits with sdk.await until the expected strings are present, then asserts on
 * order or state.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.offerwall.StartedSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Interstitial, rewarded and banner placements of the ad-server stand-in, through the public API. */
@RunWith(RobolectricTestRunner::class)
class AdsThroughTheManagerTest {
    /**
     * Copy-on-write, so the test thread can search and filter it while callbacks append to it.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * JUnit builds a new instance for each test, so each test calls start() and gets a fresh calls
     * list.
     */
    private val sdk = StartedSdk.start()

    private val recorder = object : InterstitialListener, RewardedListener, BannerListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) { calls.add("show $placementId") }
        override fun onClick(placementId: String) { calls.add("click $placementId") }
        override fun onHide(placementId: String) { calls.add("hide $placementId") }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) { calls.add("showFailure $placementId") }
        override fun onAvailable(placementId: String) { calls.add("available $placementId") }
        override fun onUnavailable(placementId: String) { calls.add("unavailable $placementId") }
        override fun onRequestStart(placementId: String) { calls.add("requestStart $placementId") }
        override fun onCompletion(placementId: String, userRewarded: Boolean) { calls.add("completion $placementId $userRewarded") }
        override fun onError(placementId: String, error: BannerError) { calls.add("error $placementId") }
        override fun onLoad(placementId: String) { calls.add("load $placementId") }
    }

    @Test
    fun interstitialIsRequestedShownWithItsImpressionTrackedAndAPlacementWithoutFillFails() {
        Interstitial.setInterstitialListener(recorder)
        Interstitial.request("1001")
        Interstitial.request("1004")
        // Only the first wait in each test passes an explicit limit of 30_000; the later waits use
        // await's default.
        sdk.await(30_000) { "available 1001" in calls && "unavailable 1004" in calls }
        assertTrue(Interstitial.isAvailable("1001"))
        assertFalse(Interstitial.isAvailable("1004"))

        Interstitial.show("1001", null)
        // 1004 was reported unavailable, so showing it must end in showFailure rather than show.
        Interstitial.show("1004", null)
        sdk.await { "show 1001" in calls && "showFailure 1004" in calls }
        StandInAds.close()
        sdk.await { "hide 1001" in calls }
        // Checks order: of the 1001 entries, for example requestStart, available, show, hide, the
        // first two must be requestStart then available.
        assertEquals(listOf("requestStart 1001", "available 1001"), calls.filter { it.endsWith(" 1001") }.take(2))
        sdk.await { "GET /track/auction/impression?placement=1001" in sdk.serverLog() }
    }

    @Test
    fun rewardedShowCompletesWithTheRewardAndTracksTheCompletion() {
        Rewarded.setRewardedListener(recorder)
        Rewarded.request("1002")
        sdk.await(30_000) { "available 1002" in calls }
        assertTrue(Rewarded.isAvailable("1002"))

        Rewarded.show("1002", null)
        sdk.await { "show 1002" in calls }
        StandInAds.close()
        // Closing the rewarded ad must yield both a completion with the reward flag true and a
        // hide.
        sdk.await { "completion 1002 true" in calls && "hide 1002" in calls }
        sdk.await { "/track/auction/completion?placement=1002" in sdk.serverLog() }
    }

    @Test
    fun bannerIsPutInTheContainerHiddenAndDestroyed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        Banner.setBannerListener(recorder)
        Banner.show("1003", BannerOptions().placeInContainer(container), activity)
        sdk.await(30_000) { "load 1003" in calls && "show 1003" in calls }
        // The container's first child is the BannerView, which itself must hold exactly one view.
        val bannerView = container.getChildAt(0) as BannerView
        assertEquals(1, bannerView.childCount)
        assertEquals("requestStart 1003", calls.first())

        Banner.hide("1003")
        // hide only makes the banner GONE; destroy then removes it from the container.
        sdk.await { bannerView.visibility == View.GONE }
        Banner.destroy("1003")
        sdk.await { container.childCount == 0 }
    }
}
