/*
 * Exercises the AdColony, Google Ad Manager and AdMob adapters of a started SDK for placements
 * 1001 to 1003. Listener callbacks become strings in calls, and shows also carry the serving
 * instance id, so a test can tell which network served. StandInAds.setFill turns instance ids off
 * so the next network in line serves; off() remembers each id and the @After method turns them
 * back on, so later tests start with fill restored. Other tests build their own AdapterPool, call
 * an adapter's fetch directly, or feed load errors to banner listeners to check how failures map.
 */
package com.fyber.offerwall

import android.app.Activity
import android.util.Base64
import android.widget.FrameLayout
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.user.UserInfo
import com.google.android.gms.ads.LoadAdError
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** AdColony, Google Ad Manager and AdMob serving the app's placements (1001-1003) from the ad-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class AdColonyGoogleAdaptersTest {
    private val sdk = StartedSdk.start()
    private val calls = CopyOnWriteArrayList<String>()
    private val turnedOff = mutableListOf<String>()

    private val recorder = object : InterstitialListener, RewardedListener, BannerListener {
        // The networkInstanceId suffix is what the show awaits match against each round's ids.
        override fun onShow(placementId: String, impressionData: ImpressionData) { calls.add("show $placementId ${impressionData.networkInstanceId}") }
        override fun onClick(placementId: String) { calls.add("click $placementId") }
        override fun onHide(placementId: String) { calls.add("hide $placementId") }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) { calls.add("showFailure $placementId") }
        override fun onAvailable(placementId: String) { calls.add("available $placementId") }
        override fun onUnavailable(placementId: String) { calls.add("unavailable $placementId") }
        // Request starts are not recorded here.
        override fun onRequestStart(placementId: String) {}
        override fun onCompletion(placementId: String, userRewarded: Boolean) { calls.add("completion $placementId $userRewarded") }
        override fun onError(placementId: String, error: BannerError) { calls.add("error $placementId") }
        override fun onLoad(placementId: String) { calls.add("load $placementId") }
    }

    private fun off(vararg ids: String) = ids.forEach { StandInAds.setFill(it, false); turnedOff.add(it) }

    @After
    fun fillsBackOn() = turnedOff.forEach { StandInAds.setFill(it, true) }

    @Test
    fun eachNetworkStarts() {
        // The networks list is the failure message, so a miss shows what did start.
        assertTrue(sdk.networks.toString(), sdk.networks.containsAll(listOf("started AdColony", "started Google Ad Manager", "started AdMob")))
    }

    @Test
    fun eachNetworkServesTheInterstitialRewardedAndBannerWithClickCloseAndReward() {
        Interstitial.setInterstitialListener(recorder)
        Rewarded.setRewardedListener(recorder)
        Banner.setBannerListener(recorder)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With these three instance ids unfilled, the loop's first group, the vz_ ids, is expected
        // to serve.
        off("Interstitial_Android", "Rewarded_Android", "Banner_Android")
        // Each triple holds one network's interstitial, rewarded and banner instance ids; turning
        // a round's ids off at its end hands placements 1001 to 1003 to the next triple's network.
        for (ids in listOf(
            listOf("vz_interstitial", "vz_rewarded", "vz_banner"),
            listOf("/6499/interstitial", "/6499/rewarded", "/6499/banner"),
            listOf("ca-app-pub-0000000000000000/1001", "ca-app-pub-0000000000000000/1002", "ca-app-pub-0000000000000000/1003")
        )) {
            // Without clearing, this round's awaits would already be met by the previous round's
            // available and hide entries.
            calls.clear()
            Interstitial.request("1001")
            Rewarded.request("1002")
            sdk.await { "available 1001" in calls && "available 1002" in calls }
            Interstitial.show("1001", null)
            sdk.await { "show 1001 ${ids[0]}" in calls }
            // StandInAds.click() returns a text ending in the clicked ad's instance id, or null,
            // so !! fails the test if nothing was clicked.
            assertTrue(StandInAds.click()!!.endsWith(ids[0]))
            StandInAds.close()
            sdk.await { "click 1001" in calls && "hide 1001" in calls }

            Rewarded.show("1002", null)
            sdk.await { "show 1002 ${ids[1]}" in calls }
            StandInAds.click()
            // The rewarded ad is clicked and then closed; the await expects the click, a rewarded
            // completion and the hide.
            StandInAds.close()
            sdk.await { "click 1002" in calls && "completion 1002 true" in calls && "hide 1002" in calls }

            // A new container for each round, set as the activity's content view so the banner is
            // shown inside the activity.
            val container = FrameLayout(activity).also { activity.setContentView(it) }
            Banner.show("1003", BannerOptions().placeInContainer(container), activity)
            sdk.await { "show 1003 ${ids[2]}" in calls }
            assertTrue(StandInAds.click()!!.endsWith(ids[2]))
            sdk.await { "click 1003" in calls }
            // The banner is destroyed before the next round shows placement 1003 again in a new
            // container.
            Banner.destroy("1003")
            off(*ids.toTypedArray())
        }
    }

    @Test
    fun adColonyWinsTheInterstitialAuctionWithItsMarkupAndAdMobLoadsItsOwn() {
        Interstitial.setInterstitialListener(recorder)
        // With every waterfall instance for 1001 unfilled, only the auction's programmatic bid can
        // fill it.
        off("Interstitial_Android", "vz_interstitial", "/6499/interstitial", "ca-app-pub-0000000000000000/1001")
        Interstitial.request("1001")
        sdk.await { "available 1001" in calls }
        // Latest server-log line for ad unit 10011 that is not a fallback request; the trailing
        // space keeps a unit such as 100110 from matching.
        val auction = sdk.serverLog().lines().last { "unit=10011 " in it && "fallback" !in it }
        assertTrue(auction, "AdColony:vz_pmn_interstitial" in auction && "AdMob:ca-app-pub-0000000000000000/1101" in auction)
        // The auction's response line must name AdColony as the programmatic winner.
        assertTrue(auction, auction.endsWith("-> 200 programmatic winner AdColony 1.48"))
        Interstitial.show("1001", null)
        sdk.await { "show 1001 vz_pmn_interstitial" in calls }
        StandInAds.close()

        // what the auction hands AdMob when its bid wins: the markup goes into the request's ad string
        val pmnAd = PMNAd(JSONObject().put("pmn_id", "AdMob").put("markup", "<admob-ad/>"))
        // Fetched straight from the pool's AdMob adapter with setAuctionLoad(true) and the PMNAd,
        // bypassing the placements.
        val fetched = sdk.state.adapterPool.getAdapter("AdMob")!!.fetch(
            FetchOptions.builder("AdMob", AdType.INTERSTITIAL, sdk.state.screenUtils)
                .networkInstanceId("ca-app-pub-0000000000000000/1101").pmnAd(pmnAd).setAuctionLoad(true).build()
        ).future
        assertTrue(StartedSdk.await(fetched).isSuccess)
        // A GoogleMobileAds log line for this instance ending in " with ad string" shows the
        // request was loaded from the markup.
        assertTrue(ShadowLog.getLogsForTag("GoogleMobileAds").any { "AdMob interstitial ca-app-pub-0000000000000000/1101" in it.msg && it.msg.endsWith(" with ad string") })
    }

    @Test
    fun consentRevokedAndGrantedReachesAdColonyAndTheGoogleRequests() {
        val admob = sdk.state.adapterPool.getAdapter("AdMob") as ProgrammaticNetworkAdapter
        // Builds an AdMob interstitial NetworkModel, asks the adapter for its programmatic session
        // info and returns the session id Base64-decoded to text, where the consent signal shows.
        fun signal(): String {
            val model = NetworkModel("AdMob", 1, AdType.INTERSTITIAL, 1, 10011, "ca-app-pub-0000000000000000/1101", emptyList(),
                emptyMap(), 0.0, 0.0, 0.0, 0.0, AdConfigFactory(), 0)
            val info = admob.getProgrammaticSessionInfo(model, MediationRequest(AdType.INTERSTITIAL, 1001))!!
            return String(Base64.decode(info.sessionId, Base64.NO_WRAP))
        }
        UserInfo.setGdprConsent(false, sdk.state.contextRef.applicationContext!!)
        // Refused consent must reach AdColony's app options as GDPR=0 and add npa=1 to AdMob's
        // signal; both are polled rather than read once.
        sdk.await { "GDPR=0" in com.adcolony.sdk.AdColony.getAppOptions().toString() && "npa=1" in signal() }
        UserInfo.setGdprConsent(true, sdk.state.contextRef.applicationContext!!)
        // Granted consent gives GDPR=1 and removes npa from the signal entirely.
        sdk.await { "GDPR=1" in com.adcolony.sdk.AdColony.getAppOptions().toString() && "npa" !in signal() }
    }

    @Test
    fun adColonyWithoutItsAppIdFailsToStartWithTheReason() {
        val state = sdk.state
        val heard = CopyOnWriteArrayList<String>()
        // A separate notifier and pool, so the failed start is heard here without touching the
        // SDK's own started pool.
        val notifier = MediationStartNotifier(state.mainThreadExecutorService, state.adEventReporter)
        notifier.fairBidListener = object : FairBidListener {
            override fun mediationStarted() {}
            override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {}
            override fun onNetworkStarted(network: MediatedNetwork) { heard.add("started ${network.name}") }
            override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) { heard.add("failed ${network.name}: $errorMessage") }
        }
        val pool = AdapterPool(
            state.contextRef, state.executorService, state.mainThreadExecutorService, LocationProvider(), state.clockHelper,
            state.fetchResultHelper, state.screenUtils, notifier, state.adImageReporter, state.utils, state.networkRegistry,
            state.mediationConfig, state.muteSettings
        )
        // An empty app_id is what makes AdColony fail to start.
        pool.start(listOf(AdapterConfiguration(JSONObject("""{"name": "AdColony", "configuration": {"app_id": ""}}"""))))
        StartedSdk.await { heard.isNotEmpty() }
        // Exactly one entry: the failure, with NOT_CONFIGURED's description as its message, and no
        // start.
        assertEquals(listOf("failed AdColony: ${AdapterErrorCode.NOT_CONFIGURED.description}"), heard)
        // The pool keeps a more specific reason text than the listener's message.
        assertEquals("No App ID for AdColony", pool.getStartFailureReason("AdColony").text)
    }

    @Test
    fun loadErrorsMapToRequestFailures() {
        val state = sdk.state
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each LoadAdError code with the failure both Google listeners must map it to; 9 has no
        // mapping of its own and falls to UNKNOWN.
        val codes = listOf(0 to RequestFailure.INTERNAL, 1 to RequestFailure.CONFIGURATION_ERROR, 2 to RequestFailure.NETWORK_ERROR,
            3 to RequestFailure.NO_FILL, 9 to RequestFailure.UNKNOWN)
        for ((code, failure) in codes) {
            // A fresh future for each code, completed by the listener's onAdFailedToLoad with a
            // failed result.
            val gam = SettableFuture.create<DisplayableFetchResult>()
            GamBannerAdListener(GamCachedBannerAd("/6499/banner", activity, null, state.screenUtils, state.executorService,
                AdDisplay.newBuilder().build()), gam).onAdFailedToLoad(LoadAdError(code, "error $code"))
            assertEquals(failure, gam.get().fetchFailure?.errorType)
            val admob = SettableFuture.create<DisplayableFetchResult>()
            AdMobBannerAdListener(AdMobCachedBannerAd("ca-app-pub-0000000000000000/1003", activity, null, state.screenUtils,
                state.executorService, AdDisplay.newBuilder().build()), admob).onAdFailedToLoad(LoadAdError(code, "error $code"))
            assertEquals(failure, admob.get().fetchFailure?.errorType)
        }
        // AdColony: an unfilled zone is no fill; an instance without a zone id is a configuration error
        val adColony = state.adapterPool.getAdapter("AdColony")!!
        // Fetches an AdColony interstitial with the given zone as its instance id and waits for
        // the result.
        fun fetch(zone: String) = StartedSdk.await(adColony.fetch(
            FetchOptions.builder("AdColony", AdType.INTERSTITIAL, state.screenUtils).networkInstanceId(zone).build()).future)
        assertEquals(RequestFailure.NO_FILL, fetch("vz_nofill").fetchFailure?.errorType)
        // An empty zone id is refused as a configuration error rather than a no fill.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch("").fetchFailure?.errorType)
    }
}
