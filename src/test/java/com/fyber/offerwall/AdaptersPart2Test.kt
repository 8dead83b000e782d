/*
 * Each helper goes through the started SDK's own adapter pool: adapter() waits for the adapter's
 * adapterStarted before returning it, and fetch() builds FetchOptions for one instance id and
 * waits for the FetchResult. The start-failure test instead builds a separate AdapterPool and
 * notifier so the four failed starts are heard without touching the started pool. Fill is toggled
 * per instance id through StandInAds.setFill, and the HyprMX test reads HyprMxPlacementRegistry
 * and RewardedAdCache to follow an ad from loaded to shown to freed.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.hyprmx.android.sdk.core.HyprMXErrors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The rules the Chartboost, HyprMX, InMobi and ironSource adapters rest on, against the started
 * SDK (app 120001): their start failures, how each maps its network's errors, and HyprMX's
 * one-ad-per-placement registry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class AdaptersPart2Test {
    /**
     * Waiting on adapterStarted keeps every fetch from reaching an adapter that has not started.
     */
    private fun adapter(name: String): NetworkAdapter =
        StartedSdk.state().adapterPool.getAdapter(name)!!.also { StartedSdk.await(it.adapterStarted) }

    private fun fetch(adapter: NetworkAdapter, adType: AdType, instance: String): FetchResult {
        // The adapter's canonicalName is used as the network name in the options.
        val options = FetchOptions.builder(adapter.canonicalName, adType, StartedSdk.state().screenUtils).networkInstanceId(instance).build()
        return StartedSdk.await(adapter.fetch(options).future)
    }

    @Test
    fun eachNetworkWithoutItsCredentialsFailsToStartWithTheReason() {
        val state = StartedSdk.state()
        val heard = CopyOnWriteArrayList<String>()
        val notifier = MediationStartNotifier(state.mainThreadExecutorService, state.adEventReporter)
        notifier.fairBidListener = object : FairBidListener {
            override fun mediationStarted() {}

            override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {}

            override fun onNetworkStarted(network: MediatedNetwork) {
                heard.add("started ${network.name}")
            }

            override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
                heard.add("failed ${network.name}: $errorMessage")
            }
        }
        val pool = AdapterPool(
            state.contextRef, state.executorService, state.mainThreadExecutorService, LocationProvider(), state.clockHelper,
            state.fetchResultHelper, state.screenUtils, notifier, state.adImageReporter, state.utils, state.networkRegistry,
            state.mediationConfig, state.muteSettings
        )
        // All four get an empty app_id, the missing credential each is expected to fail on.
        pool.start(listOf("Chartboost", "HyprMX", "InMobi", "IronSource").map {
            AdapterConfiguration(JSONObject("""{"name": "$it", "configuration": {"app_id": ""}}"""))
        })
        // Waits for at least four reports; failures may arrive in any order, hence the sort below.
        StartedSdk.await { heard.size >= 4 }
        val reason = AdapterErrorCode.NOT_CONFIGURED.description
        // The IronSource configuration reports its network as ironSource, and sorted() puts that
        // last: lowercase i orders after the capital letters starting the other three names.
        assertEquals(listOf("Chartboost", "HyprMX", "InMobi", "ironSource").map { "failed $it: $reason" }, heard.sorted())
        // The pool keeps each network's own reason text; the listener only gets NOT_CONFIGURED's
        // description.
        assertEquals("Chartboost app id or signature not defined, SDK won't start", pool.getStartFailureReason("Chartboost").text)
        assertEquals("No account_id for InMobi", pool.getStartFailureReason("InMobi").text)
    }

    @Test
    fun eachNetworksNoFillAndErrorsMapToTheRequestFailures() {
        // Instance 1599999 is unfilled for both InMobi fetches below.
        StandInAds.setFill("1599999", false)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("Chartboost"), AdType.INTERSTITIAL, "cb_nofill").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("Chartboost"), AdType.REWARDED, "cb_nofill").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("HyprMX"), AdType.REWARDED, "hyprmx_nofill").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("HyprMX"), AdType.BANNER, "hyprmx_banner_nofill").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("InMobi"), AdType.INTERSTITIAL, "1599999").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("InMobi"), AdType.BANNER, "1599999").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("IronSource"), AdType.INTERSTITIAL, "is_nofill").fetchFailure?.errorType)
        assertEquals(RequestFailure.NO_FILL, fetch(adapter("IronSource"), AdType.BANNER, "is_banner_nofill").fetchFailure?.errorType)
        // what the adapters refuse before asking their network
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(adapter("InMobi"), AdType.REWARDED, "not-a-number").fetchFailure?.errorType)
        // Chartboost refuses a banner fetch as a configuration error.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(adapter("Chartboost"), AdType.BANNER, "cb_banner").fetchFailure?.errorType)
        // the network's other errors
        assertEquals(RequestFailure.ADAPTER_NOT_STARTED, HyprMXErrors.SDK_NOT_INITIALIZED.toRequestFailure())
        assertEquals(RequestFailure.CONFIGURATION_ERROR, HyprMXErrors.PLACEMENT_DOES_NOT_EXIST.toRequestFailure())
        assertEquals(RequestFailure.INTERNAL, HyprMXErrors.DISPLAY_ERROR.toRequestFailure())
        assertEquals(RequestFailure.BAD_CREDENTIALS, IronSourceBannerListener.toRequestFailure(508))
        assertEquals(RequestFailure.NETWORK_ERROR, IronSourceBannerListener.toRequestFailure(520))
        // An ironSource code with no mapping of its own, such as 600, falls to UNKNOWN.
        assertEquals(RequestFailure.UNKNOWN, IronSourceBannerListener.toRequestFailure(600))
    }

    @Test
    fun hyprMxKeepsOneAdPerPlacementAndFreesItOnNoFillOrClose() {
        val hyprMx = adapter("HyprMX")
        // a second request while the placement loads gets that load's outcome
        val options = FetchOptions.builder("HyprMX", AdType.INTERSTITIAL, StartedSdk.state().screenUtils).networkInstanceId("hyprmx_twice").build()
        // Both fetches start before either is awaited, so the second arrives while the placement
        // is still loading.
        val first = hyprMx.fetch(options).future
        val second = hyprMx.fetch(options).future
        assertTrue(StartedSdk.await(first).isSuccess)
        assertTrue(StartedSdk.await(second).isSuccess)
        // The loaded ad stays in the registry under its placement id.
        assertTrue(HyprMxPlacementRegistry.loadedAds.containsKey("hyprmx_twice"))

        // a no fill frees the placement, so the next request loads again
        StandInAds.setFill("hyprmx_later", false)
        assertEquals(RequestFailure.NO_FILL, fetch(hyprMx, AdType.INTERSTITIAL, "hyprmx_later").fetchFailure?.errorType)
        // After a no fill no ad is kept for the placement, which is why the fetch after fill
        // returns loads again and succeeds.
        assertNull(HyprMxPlacementRegistry.loadedAds["hyprmx_later"])
        StandInAds.setFill("hyprmx_later", true)
        assertTrue(fetch(hyprMx, AdType.INTERSTITIAL, "hyprmx_later").isSuccess)

        // a rewarded ad moves to the shown ads, rewards on close and frees its placement
        assertTrue(fetch(hyprMx, AdType.REWARDED, "hyprmx_rewarded_rule").isSuccess)
        // Shown with a null third argument; the checks below expect the ad to move from loadedAds
        // to displayedAds.
        val display = hyprMx.show(AdType.REWARDED, "hyprmx_rewarded_rule", null)
        // Waits until the ad is in displayedAds and the display stream has sent its first event.
        StartedSdk.await { RewardedAdCache.displayedAds.containsKey("hyprmx_rewarded_rule") && display.displayEventStream.firstEventFuture.isDone }
        assertNull(RewardedAdCache.loadedAds["hyprmx_rewarded_rule"])
        StandInAds.close()
        // Closing completes both the reward listener, with true, and the close listener.
        assertTrue(StartedSdk.await(display.rewardListener))
        assertTrue(StartedSdk.await(display.closeListener))
        // The close frees the placement from displayedAds as well.
        assertNull(RewardedAdCache.displayedAds["hyprmx_rewarded_rule"])
    }
}
