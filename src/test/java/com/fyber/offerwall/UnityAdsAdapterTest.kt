/*
 * Drives UnityAdsAdapter through start, fetch, show and a banner load using JSON configurations.
 * It also checks the start failure without game_id and the ordering inside UnityAdsLoadListener.
 * startedAdapter() and fetch() idle the main looper after each call, so the work posted there has
 * run before futures are read with short timeouts.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {
    /**
     * JUnit makes a new instance per test, so each test has its own activity and ScreenUtils.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screenUtils = ScreenUtils(activity)

    /**
     * Each adapter gets its own single-thread scheduled executor and a context reference attached
     * to the activity; the outcome of start is read later from adapterStarted.
     */
    private fun startedAdapter(network: String): UnityAdsAdapter = UnityAdsAdapter().apply {
        init(AdapterConfiguration(JSONObject(network)), ContextReference().apply { attach(activity) },
            Executors.newSingleThreadScheduledExecutor(), screenUtils)
        start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idling once runs only work that is already queued or queued while idling; a future still
     * pending after that makes get throw TimeoutException after 2 s.
     */
    private fun fetch(adapter: UnityAdsAdapter, adType: AdType, instance: String) =
        adapter.fetch(FetchOptions.builder("UnityAds", adType, screenUtils).networkInstanceId(instance).build()).future
            .also { shadowOf(Looper.getMainLooper()).idle() }.get(2, TimeUnit.SECONDS)

    @Test
    fun startsWithGameIdFetchesAndShowsRewardedWithReward() {
        val adapter = startedAdapter("""{"name": "UnityAds", "configuration": {"game_id": "4100001"}}""")
        assertTrue(adapter.adapterStarted.get(1, TimeUnit.SECONDS))

        // The instance id is the only thing that differs here: Interstitial_nofill comes back as a
        // NO_FILL fetch failure, not as an exception.
        assertEquals(RequestFailure.NO_FILL, fetch(adapter, AdType.INTERSTITIAL, "Interstitial_nofill").fetchFailure?.errorType)
        assertTrue(fetch(adapter, AdType.REWARDED, "Rewarded_Android").isSuccess)

        val display = adapter.show(AdType.REWARDED, "Rewarded_Android", null)
        shadowOf(Looper.getMainLooper()).idle()
        // The display is reported before the ad is closed.
        assertTrue(display.adDisplayedListener.get(1, TimeUnit.SECONDS))
        // the ad stays open until the host closes it
        StandInAds.close()
        shadowOf(Looper.getMainLooper()).idle()
        // Reward and close are read only after StandInAds.close(), with up to 1 s allowed for
        // each.
        assertTrue(display.rewardListener.get(1, TimeUnit.SECONDS))
        assertTrue(display.closeListener.get(1, TimeUnit.SECONDS))

        // banners load through the cached ad itself, on the UI thread
        assertTrue(fetch(adapter, AdType.BANNER, "Banner_Android").isSuccess)
        val banner = adapter.show(AdType.BANNER, "Banner_Android", null).displayEventStream.firstEventFuture.get(1, TimeUnit.SECONDS)
        // The expected height is 50 dp converted by the same ScreenUtils, so the check follows the
        // test screen's density.
        assertEquals(screenUtils.dpToPx(50), banner.bannerWrapper?.getAdHeight())
    }

    @Test
    fun failsToStartWithoutGameId() {
        val adapter = startedAdapter("""{"name": "UnityAds", "configuration": {}}""")
        val error = try {
            adapter.adapterStarted.get(1, TimeUnit.SECONDS)
            null
        } catch (e: ExecutionException) {
            e.cause
        }
        // If start succeeded, error is null and the cast fails the test.
        assertEquals(AdapterErrorCode.NOT_CONFIGURED, (error as AdapterException).reason)
    }

    @Test
    fun aLoadedAdIsAvailableWhenItsFetchCompletes() {
        val ad = UnityInterstitialCachedAd(UnityAdsInterceptor, AdDisplay.newBuilder().build(), ContextReference(), "Interstitial_Android")
        val fetched = SettableFuture.create<DisplayableFetchResult>()
        var availableOnCompletion = false
        // A direct executor runs the listener inside the future's completion, so it records
        // isAvailable at that exact moment; the ad must already be available when the fetch
        // completes.
        fetched.addListener({ _, _ -> availableOnCompletion = ad.isAvailable() }, Executor { it.run() })
        // The load callback is called directly, with no network SDK involved.
        UnityAdsLoadListener(fetched, ad).onUnityAdsAdLoaded("Interstitial_Android")
        assertTrue(availableOnCompletion)
    }
}
