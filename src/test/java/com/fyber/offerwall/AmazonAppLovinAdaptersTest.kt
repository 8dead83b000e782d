/*
 * Checks how two network adapters start and fetch, using the shared started-SDK state. Each
 * adapter is given a JSON network configuration, initialised and started. The test then reads
 * either its start future or the outcome of a fetch. One test swaps the static
 * APSAdapter.slotLoader so that a fetch gets a chosen bid, and restores it in finally because that
 * field is shared across tests.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adapters.APSAdapter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** The rules the Amazon APS and AppLovin jobs rest on: start failures, APS price decoding, AppLovin's error mapping. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class AmazonAppLovinAdaptersTest {
    private val state = StartedSdk.state()

    /**
     * init with the parsed configuration must come before start; apply returns the adapter, so the
     * call can wrap its construction.
     */
    private fun <A : NetworkAdapter> started(adapter: A, network: String): A = adapter.apply {
        init(AdapterConfiguration(JSONObject(network)), state.contextRef, state.executorService, state.screenUtils)
        start()
    }

    /**
     * A start that succeeds within one second fails the test, and one still pending lets
     * TimeoutException escape. A failed start yields its cause, which must be an AdapterException.
     */
    private fun startFailure(adapter: NetworkAdapter): AdapterException =
        try {
            adapter.adapterStarted.get(1, TimeUnit.SECONDS)
            throw AssertionError("started")
        } catch (e: ExecutionException) {
            e.cause as AdapterException
        }

    private fun fetch(adapter: NetworkAdapter, adType: AdType, instance: String) =
        StartedSdk.await(adapter.fetch(FetchOptions.builder(adapter.canonicalName, adType, state.screenUtils).networkInstanceId(instance).build()).future)

    @Test
    fun withoutAnSdkKeyOrWithBadApsMetaDataTheAdaptersFailToStart() {
        // An empty sdk_key counts as missing, and the message is compared word for word.
        val appLovin = startFailure(started(AppLovinAdapter(), """{"name": "AppLovin", "configuration": {"sdk_key": ""}}"""))
        assertEquals(AdapterErrorCode.NOT_CONFIGURED, appLovin.reason)
        assertEquals("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.", appLovin.message)
        // none, not Base64 JSON, a price that is no number
        for (configuration in listOf("{}", """{"meta_data": "not base64 json"}""", """{"meta_data": "eyJwMSI6ImZyZWUifQ=="}""")) {
            // Each configuration gets a fresh adapter and also serves as the assertion message,
            // which names the case that failed.
            val amazon = started(AmazonAdapter(), """{"name": "Amazon", "configuration": $configuration}""")
            assertEquals(configuration, AdapterErrorCode.INVALID_APS_META_DATA, startFailure(amazon).reason)
        }
    }

    @Test
    fun apsPricePointsDecodeFromTheMetaDataAndAnUnknownOneFailsTheFetch() {
        // the ad server's meta_data: {"p1":1.25,"p2":2.5,"p3":5.0}
        val amazon = state.adapterPool.getAdapter("Amazon") as AmazonAdapter
        // PricePointDecoder acts as a function from name to price: names present in the meta_data
        // give their prices, and p4, which is absent, gives -1.0.
        assertEquals(listOf(1.25, 2.5, 5.0, -1.0), listOf("p1", "p2", "p3", "p4").map(PricePointDecoder(amazon)))

        // The stub answers an interstitial slot load at once with a bid on p4, the unknown price
        // point; rewarded and banner loads do nothing.
        APSAdapter.slotLoader = object : APSAdapter.SlotLoader {
            override fun loadAPSInterstitialSlot(slotUuid: String) = APSAdapter.onBidReceived(slotUuid, "bid", "p4")
            override fun loadAPSRewardedSlot(slotUuid: String) = Unit
            override fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) = Unit
        }
        try {
            val failure = fetch(amazon, AdType.INTERSTITIAL, "slot").fetchFailure!!
            assertEquals(RequestFailure.CONFIGURATION_ERROR to "unknown price point", failure.errorType to failure.message)
        } finally {
            // Clearing the static loader here keeps the stub out of later tests, even when the
            // assertion above fails.
            APSAdapter.slotLoader = null
        }
    }

    @Test
    fun appLovinErrorCodesMapToRequestFailures() {
        // Read index by index: -1009 is a network error, -1001 and -500 are timeouts, -400 is a
        // remote error, -300 and 204 are no fill, -6 is a configuration error, and -1 and the
        // unlisted 42 are unknown.
        val codes = listOf(-1009, -1001, -500, -400, -300, 204, -6, -1, 42)
        assertEquals(
            listOf(RequestFailure.NETWORK_ERROR, RequestFailure.TIMEOUT, RequestFailure.TIMEOUT, RequestFailure.REMOTE_ERROR,
                RequestFailure.NO_FILL, RequestFailure.NO_FILL, RequestFailure.CONFIGURATION_ERROR, RequestFailure.UNKNOWN, RequestFailure.UNKNOWN),
            codes.map(AppLovinAdapter.RequestFailureMapper::toRequestFailure)
        )
        // a zone without fill answers 204: the fetch fails with no fill
        assertEquals(RequestFailure.NO_FILL, fetch(state.adapterPool.getAdapter("AppLovin")!!, AdType.REWARDED, "zone_nofill").fetchFailure?.errorType)
    }
}
