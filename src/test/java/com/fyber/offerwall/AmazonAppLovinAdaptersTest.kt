package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.fyber.fairbid.adapters.APSAdapter
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.user.UserInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Amazon APS and AppLovin: MyFyber's placements served by them, and the rules their adapters keep. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class AmazonAppLovinAdaptersTest {
    private val calls = CopyOnWriteArrayList<String>()

    private val recorder = object : InterstitialListener, RewardedListener, BannerListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) { calls.add("show $placementId ${impressionData.networkInstanceId}") }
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

    /** Runs [block] with these instances' fills turned off. */
    private fun withoutFill(vararg instances: String, block: () -> Unit) {
        instances.forEach { StandInAds.setFill(it, false) }
        try {
            block()
        } finally {
            instances.forEach { StandInAds.setFill(it, true) }
        }
    }

    private fun clickAndClose() {
        StandInAds.click()
        StandInAds.close()
    }

    @Test
    fun appLovinServesMyFybersInterstitialRewardedAndBannerWhenUnityAdsDoesNot() {
        val sdk = StartedSdk.start()
        Interstitial.setInterstitialListener(recorder)
        Rewarded.setRewardedListener(recorder)
        Banner.setBannerListener(recorder)
        AdServer.answer("10021", "nofill")
        withoutFill("Interstitial_Android", "Rewarded_Android", "Banner_Android") {
            Interstitial.request("1001")
            Rewarded.request("1002")
            sdk.await(30_000) { "available 1001" in calls && "available 1002" in calls }
            Interstitial.show("1001", null)
            sdk.await { "show 1001 applovin_interstitial" in calls }
            clickAndClose()
            Rewarded.show("1002", null)
            sdk.await { "show 1002 applovin_rewarded" in calls }
            clickAndClose()
            sdk.await { "hide 1001" in calls && "completion 1002 true" in calls && "hide 1002" in calls }
            assertTrue(calls.toString(), "click 1001" in calls && "click 1002" in calls)

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val container = FrameLayout(activity)
            Banner.show("1003", BannerOptions().placeInContainer(container), activity)
            sdk.await(30_000) { "show 1003 applovin_banner" in calls }
            assertEquals(1, container.childCount)
        }
        AdServer.answer("10021", "auto")
    }

    @Test
    fun apsServesOnlyWithTheIntegratorsSlotLoaderItsBidAtTheMetaDataPrice() {
        val sdk = StartedSdk.start()
        Interstitial.setInterstitialListener(recorder)
        val amazon = sdk.state().adapterPool.getAdapter("Amazon") as AmazonAdapter
        withoutFill("Interstitial_Android", "applovin_interstitial") {
            AdServer.answer("10011", "nofill")
            Interstitial.request("1001")
            sdk.await(30_000) { "unavailable 1001" in calls }

            APSAdapter.slotLoader = object : APSAdapter.SlotLoader {
                override fun loadAPSInterstitialSlot(slotUuid: String) = APSAdapter.onBidReceived(slotUuid, "bid of $slotUuid", "p2")
                override fun loadAPSRewardedSlot(slotUuid: String) = Unit
                override fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) = Unit
            }
            try {
                Interstitial.request("1001")
                sdk.await(30_000) { "available 1001" in calls }
                assertEquals(2.5, amazon.getBidPrice(AdType.INTERSTITIAL, "aps_interstitial_slot"))
                Interstitial.show("1001", null)
                sdk.await { "show 1001 aps_interstitial_slot" in calls }
                clickAndClose()
                sdk.await { "click 1001" in calls && "hide 1001" in calls }
            } finally {
                APSAdapter.slotLoader = null
                AdServer.answer("10011", "auto")
            }
        }
    }

    @Test
    fun consentRevokedAndGrantedAsMyFyberSetsItReachesAppLovin() {
        StartedSdk.state()
        UserInfo.setGdprConsent(false, activity)
        UserInfo.setGdprConsent(true, activity)
        StartedSdk.await {
            ShadowLog.getLogsForTag("AppLovinSdk").map { it.msg }.filter { it.startsWith("GDPR") } ==
                listOf("GDPR user consent false", "GDPR user consent true")
        }
    }

    // The rules the jobs rest on, through the adapters themselves.

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screenUtils = ScreenUtils(activity)

    private fun <A : NetworkAdapter> started(adapter: A, network: String): A = adapter.apply {
        init(AdapterConfiguration(JSONObject(network)), ContextReference().apply { attach(activity) },
            Executors.newSingleThreadScheduledExecutor(), screenUtils)
        start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startFailure(adapter: NetworkAdapter): AdapterException =
        try {
            adapter.adapterStarted.get(1, TimeUnit.SECONDS)
            throw AssertionError("started")
        } catch (e: ExecutionException) {
            e.cause as AdapterException
        }

    private fun fetch(adapter: NetworkAdapter, adType: AdType, instance: String) =
        adapter.fetch(FetchOptions.builder(adapter.canonicalName, adType, screenUtils).networkInstanceId(instance).build()).future
            .also { shadowOf(Looper.getMainLooper()).idle() }.get(2, TimeUnit.SECONDS)

    @Test
    fun withoutCredentialsOrWithBadApsMetaDataTheAdaptersFailToStart() {
        assertEquals(AdapterErrorCode.NOT_CONFIGURED, startFailure(started(AppLovinAdapter(), """{"name": "AppLovin", "configuration": {"sdk_key": ""}}""")).reason)
        for (metaData in listOf("", "not base64 json", "eyJwMSI6ImZyZWUifQ==")) {
            val amazon = started(AmazonAdapter(), """{"name": "Amazon", "configuration": {"meta_data": "$metaData"}}""")
            assertEquals(metaData, AdapterErrorCode.INVALID_APS_META_DATA, startFailure(amazon).reason)
        }
    }

    @Test
    fun apsPricePointsDecodeFromTheMetaDataAndAnUnknownOneFailsTheFetch() {
        val amazon = started(AmazonAdapter(), """{"name": "Amazon", "configuration": {"meta_data": "eyJwMSI6MS4yNSwicDIiOjIuNSwicDMiOjUuMH0="}}""")
        val decode = PricePointDecoder(amazon)
        assertEquals(listOf(1.25, 2.5, 5.0, -1.0), listOf("p1", "p2", "p3", "p4").map(decode))

        APSAdapter.slotLoader = object : APSAdapter.SlotLoader {
            override fun loadAPSInterstitialSlot(slotUuid: String) = APSAdapter.onBidReceived(slotUuid, "bid", "p4")
            override fun loadAPSRewardedSlot(slotUuid: String) = Unit
            override fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) = Unit
        }
        try {
            val failure = fetch(amazon, AdType.INTERSTITIAL, "slot").fetchFailure!!
            assertEquals(RequestFailure.CONFIGURATION_ERROR to "unknown price point", failure.errorType to failure.message)
        } finally {
            APSAdapter.slotLoader = null
        }
    }

    @Test
    fun appLovinErrorCodesMapToRequestFailures() {
        val codes = listOf(-1009, -1001, -500, -400, -300, 204, -6, -1, 42)
        assertEquals(
            listOf(RequestFailure.NETWORK_ERROR, RequestFailure.TIMEOUT, RequestFailure.TIMEOUT, RequestFailure.REMOTE_ERROR,
                RequestFailure.NO_FILL, RequestFailure.NO_FILL, RequestFailure.CONFIGURATION_ERROR, RequestFailure.UNKNOWN, RequestFailure.UNKNOWN),
            codes.map(AppLovinAdapter.RequestFailureMapper::toRequestFailure)
        )
        val appLovin = started(AppLovinAdapter(), """{"name": "AppLovin", "configuration": {"sdk_key": "key"}}""")
        assertEquals(RequestFailure.NO_FILL, fetch(appLovin, AdType.REWARDED, "zone_nofill").fetchFailure?.errorType)
    }
}
