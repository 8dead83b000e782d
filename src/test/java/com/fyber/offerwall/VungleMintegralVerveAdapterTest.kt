package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.ads.PMNAd
import com.vungle.warren.BuildConfig
import com.vungle.warren.error.VungleException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The rules under Vungle's, Mintegral's and Verve's jobs: start failures, the version gate, error mapping, bid markup. */
@RunWith(RobolectricTestRunner::class)
class VungleMintegralVerveAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screenUtils = ScreenUtils(activity)

    private fun <A : NetworkAdapter> started(adapter: A, configuration: String): A = adapter.apply {
        init(AdapterConfiguration(JSONObject("""{"configuration": $configuration}""")), ContextReference().apply { attach(activity) },
            Executors.newSingleThreadScheduledExecutor(), screenUtils)
        start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startError(adapter: NetworkAdapter): AdapterException = try {
        adapter.adapterStarted.get(1, TimeUnit.SECONDS)
        throw AssertionError("${adapter.canonicalName} started")
    } catch (e: ExecutionException) {
        e.cause as AdapterException
    }

    /** The fetch's outcome, [markup] being the winning bid's. */
    private fun fetch(adapter: NetworkAdapter, adType: AdType, instance: String, markup: String? = null): FetchResult {
        val options = FetchOptions.builder(adapter.canonicalName, adType, screenUtils).networkInstanceId(instance)
            .pmnAd(markup?.let { PMNAd(JSONObject().put("markup", it)) }).setAuctionLoad(markup != null).build()
        val future = adapter.fetch(options).future
        repeat(100) {
            if (!future.isDone) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        return future.get(1, TimeUnit.SECONDS)
    }

    @Test
    fun startFailsWithoutCredentials() {
        assertEquals("Vungle App ID not present.", startError(started(VungleAdapter(), "{}")).message)
        val mintegral = startError(started(MintegralAdapter(), """{"app_id": "118690"}"""))
        assertEquals(AdapterErrorCode.NOT_CONFIGURED, mintegral.reason)
        assertEquals(AdapterErrorCode.NOT_CONFIGURED, startError(started(VerveAdapter(), """{"app_token": ""}""")).reason)
    }

    @Test
    fun vungleBelowItsVersionGateIsRefused() {
        BuildConfig.VERSION_CODE = 60000
        try {
            val error = startError(started(VungleAdapter(), VUNGLE))
            assertEquals(AdapterErrorCode.SDK_NOT_FOUND, error.reason)
            assertEquals("Vungle version too low.", error.message)
        } finally {
            BuildConfig.VERSION_CODE = 61201
        }
        assertTrue(started(VungleAdapter(), VUNGLE).adapterStarted.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun loadErrorsMapToRequestFailures() {
        // no fill, through each network's own mapping of its SDK's error
        val vungle = started(VungleAdapter(), VUNGLE)
        assertEquals(RequestFailure.NO_FILL, fetch(vungle, AdType.INTERSTITIAL, "Vungle_nofill").fetchFailure?.errorType)
        val mintegral = started(MintegralAdapter(), MINTEGRAL)
        assertEquals(RequestFailure.NO_FILL, fetch(mintegral, AdType.REWARDED, "Mintegral_nofill").fetchFailure?.errorType)
        val verve = started(VerveAdapter(), VERVE)
        assertEquals(RequestFailure.NO_FILL, fetch(verve, AdType.BANNER, "Verve_nofill").fetchFailure?.errorType)
        // Vungle's other codes
        assertEquals(RequestFailure.ADAPTER_NOT_STARTED, VungleException(9, "not started").toRequestFailure())
        assertEquals(RequestFailure.NETWORK_ERROR, VungleException(11, "network").toRequestFailure())
        assertEquals(RequestFailure.CONFIGURATION_ERROR, VungleException(34, "bad app id").toRequestFailure())
    }

    @Test
    fun mintegralAndVerveLoadTheWinningBidsMarkup() {
        val mintegral = started(MintegralAdapter(), MINTEGRAL)
        assertTrue(fetch(mintegral, AdType.INTERSTITIAL, "Mintegral_Interstitial", "mintegral-bid-token").isSuccess)
        // the markup fills even where the zone itself would not
        val verve = started(VerveAdapter(), VERVE)
        assertTrue(fetch(verve, AdType.REWARDED, "Verve_nofill", "<html>bid</html>").isSuccess)
        assertEquals(RequestFailure.NO_FILL, fetch(verve, AdType.REWARDED, "Verve_nofill").fetchFailure?.errorType)
    }

    private companion object {
        const val VUNGLE = """{"app_id": "stand-in-vungle-app"}"""
        const val MINTEGRAL = """{"app_id": "118690", "app_key": "stand-in-mintegral-key"}"""
        const val VERVE = """{"app_token": "stand-in-verve-token"}"""
    }
}
