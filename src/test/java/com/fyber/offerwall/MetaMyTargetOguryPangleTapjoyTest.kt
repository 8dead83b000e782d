/*
 * Checks how the Meta, myTarget, Ogury, Pangle and Tapjoy adapters turn their networks' errors
 * into RequestFailure values, and that some of them fail to start without credentials. It also
 * checks Ogury's test mode and Meta's data-use option. Some error mappings are tested directly on
 * listeners and mappers. The other checks run the adapters inside the shared SDK through started()
 * and fetch through failure(), both of which idle the main looper where the network answers
 * arrive.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.facebook.ads.AdError
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.ogury.core.OguryError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The rules the Meta, myTarget, Ogury, Pangle and Tapjoy adapters' jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class MetaMyTargetOguryPangleTapjoyTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screenUtils = ScreenUtils(activity)
    private val contextRef = ContextReference().apply { attach(activity) }

    // adapters join the started SDK (its placements)
    private fun <A : NetworkAdapter> started(adapter: A, configuration: String): A = adapter.apply {
        // StartedSdk.start launches the SDK only if it is not already started or starting, so
        // calling it for every adapter is harmless.
        StartedSdk.start()
        // The raw configuration text is spliced into the JSON, so the argument must itself be a
        // valid JSON object.
        init(AdapterConfiguration(JSONObject("""{"name": "$canonicalName", "configuration": $configuration}""")),
            contextRef, Executors.newSingleThreadScheduledExecutor(), screenUtils)
        start()
        // Idling the main looper lets start work posted there run before callers read
        // adapterStarted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the fetch's failure type, or null when the fetch succeeds, after one looper pass and
     * at most two seconds of waiting.
     */
    private fun failure(adapter: NetworkAdapter, adType: AdType, instance: String): RequestFailure? =
        adapter.fetch(FetchOptions.builder(adapter.canonicalName, adType, screenUtils).networkInstanceId(instance).build()).future
            .also { shadowOf(Looper.getMainLooper()).idle() }.get(2, TimeUnit.SECONDS).fetchFailure?.errorType

    /**
     * A successful start throws AssertionError. A failed start's cause is cast to
     * AdapterException, so a cause of any other type throws ClassCastException.
     */
    private fun startError(adapter: NetworkAdapter): AdapterException =
        try {
            adapter.adapterStarted.get(1, TimeUnit.SECONDS)
            throw AssertionError("${adapter.canonicalName} started")
        } catch (e: ExecutionException) {
            e.cause as AdapterException
        }

    @Test
    fun eachAdapterMapsItsNetworksErrors() {
        // Meta: error codes (1002 counts as no fill too)
        assertEquals(listOf(RequestFailure.NO_FILL, RequestFailure.NO_FILL, RequestFailure.NETWORK_ERROR, RequestFailure.REMOTE_ERROR,
            RequestFailure.INTERNAL, RequestFailure.UNKNOWN),
            listOf(1001, 1002, 1000, 2000, 2001, 7).map { MetaNetworkAdapter.toRequestFailure(AdError(it, "")) })

        // Ogury: before a load the code is a fetch failure (none: no fill), after it a display error
        fun oguryLoadFailure(error: OguryError?): RequestFailure? {
            // The listener reports a load error by completing the future it was given, so the
            // error type is read from that future.
            val future = SettableFuture.create<DisplayableFetchResult>()
            OguryInterstitialListener(future, OguryInterstitialNetworkAd("unit", contextRef, AdDisplay.newBuilder().build()))
                .onAdError(error)
            return future.get(1, TimeUnit.SECONDS).fetchFailure?.errorType
        }
        // The lists pair in order: null and 2008 give NO_FILL, 2006 gives ADAPTER_NOT_STARTED and
        // 0 gives NETWORK_ERROR. Then 2003 gives UNAVAILABLE, 2005 gives INTERNAL, and the
        // unlisted 42 gives UNKNOWN.
        assertEquals(listOf(RequestFailure.NO_FILL, RequestFailure.NO_FILL, RequestFailure.ADAPTER_NOT_STARTED, RequestFailure.NETWORK_ERROR,
            RequestFailure.UNAVAILABLE, RequestFailure.INTERNAL, RequestFailure.UNKNOWN),
            listOf(null, OguryError(2008, null), OguryError(2006, null), OguryError(0, null), OguryError(2003, null),
                OguryError(2005, null), OguryError(42, null)).map(::oguryLoadFailure))
        val shown = OguryInterstitialNetworkAd("unit", contextRef, AdDisplay.newBuilder().build())
        // After onAdLoaded, the same 2003 error no longer fails a fetch. It goes to the ad's
        // display stream as AD_EXPIRED.
        OguryInterstitialListener(SettableFuture.create(), shown).apply { onAdLoaded(); onAdError(OguryError(2003, null)) }
        assertEquals(DisplayResult.ErrorType.AD_EXPIRED, shown.adDisplay.displayEventStream.firstEventFuture.get(1, TimeUnit.SECONDS).error?.errorType)

        // Pangle: load error codes
        val pangle = PangleInterstitialAdapter("slot", contextRef, Executors.newSingleThreadExecutor(), PangleInterceptor, PangleInterstitialFactory)
        // Code 20001 passed to the listener's onError completes the adapter's fetchResultFuture as
        // NO_FILL.
        PangleInterstitialListener(pangle).onError(20001, "no ad")
        assertEquals(RequestFailure.NO_FILL, pangle.fetchResultFuture.get(1, TimeUnit.SECONDS).fetchFailure?.errorType)
        // The mapper turns 40006 into CONFIGURATION_ERROR and falls back to UNKNOWN for an
        // unlisted code such as 1.
        assertEquals(listOf(RequestFailure.CONFIGURATION_ERROR, RequestFailure.UNKNOWN),
            listOf(40006, 1).map { PangleAdErrorMapper.getFetchFailure(it).errorType })

        // myTarget: a slot id that is not a number is a configuration error, a slot without an ad no fill
        val myTarget = started(MyTargetAdapter(), "{}")
        assertEquals(RequestFailure.CONFIGURATION_ERROR, failure(myTarget, AdType.INTERSTITIAL, "slot"))
        // Turning fill off for 139999 makes that slot answer without an ad, so the REWARDED fetch
        // reports NO_FILL.
        StandInAds.setFill("139999", false)
        assertEquals(RequestFailure.NO_FILL, failure(myTarget, AdType.REWARDED, "139999"))

        // Tapjoy: a placement without content is no fill
        val tapjoy = started(TapjoyAdapter(), """{"sdk_key": "key"}""")
        assertEquals(RequestFailure.NO_FILL, failure(tapjoy, AdType.INTERSTITIAL, "Placement_nofill"))
    }

    @Test
    fun networksWithoutTheirCredentialsFailToStart() {
        // Each adapter starts with only test_mode set, and startError extracts the
        // AdapterException. The pairs compare its reason and message: all three are
        // NOT_CONFIGURED, each with its network's own message.
        assertEquals(listOf(AdapterErrorCode.NOT_CONFIGURED to "Ogury's asset key is not present.",
            AdapterErrorCode.NOT_CONFIGURED to "Pangle's app id is not present.",
            AdapterErrorCode.NOT_CONFIGURED to "No SDK Key for Tapjoy"),
            listOf(OguryAdapter(), PangleAdapter(), TapjoyAdapter()).map { startError(started(it, """{"test_mode": "false"}""")) }
                .map { it.reason to it.message })
        // Meta and myTarget need none
        assertTrue(started(MetaNetworkAdapter(), "{}").adapterStarted.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun oguryTestModeLoadsTheAdUnitWithTheTestSuffix() {
        // Fill is turned off for unit_test only, so the fetch result shows whether the suffix was
        // applied.
        val ogury = started(OguryAdapter(), """{"asset_key": "key"}""")
        StandInAds.setFill("unit_test", false)
        ogury.setTestMode(true)
        assertEquals("Appending _test to Ad Unit IDs" to true, ogury.getTestModeInfo())
        // With test mode on, fetching unit loads unit_test, which has no fill. With test mode off,
        // the plain unit fills and failure returns null.
        assertEquals(RequestFailure.NO_FILL, failure(ogury, AdType.INTERSTITIAL, "unit"))
        ogury.setTestMode(false)
        assertEquals(null, failure(ogury, AdType.INTERSTITIAL, "unit"))
    }

    @Test
    fun metaLimitsDataUseForAUserWhoOptsOutOfTheSale() {
        // Meta logs the processing options under the MetaAudienceNetwork tag, and the last entry
        // must show LDU with country and state 0.
        MetaNetworkAdapter().cpraOptOut(true)
        assertEquals("data processing options [LDU] country 0 state 0", ShadowLog.getLogsForTag("MetaAudienceNetwork").last().msg)
    }
}
