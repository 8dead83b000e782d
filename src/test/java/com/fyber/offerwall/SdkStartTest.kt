/*
 * Starts the shared SDK for app 120001 through StartedSdk and reads its start listener and the ad
 * server's request log. It checks that every configured network reports starting, that event 2000
 * is logged before event 2101, and what the configuration request carries. It also checks that
 * exceptions in executor tasks are reported, and that missing credentials or a failed
 * configuration load reach FairBidListener as start failures. The last two tests build their own
 * AdapterPool or MediationConfig from the started SDK's SessionState.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class SdkStartTest {
    /**
     * CopyOnWriteArrayList lets callbacks add entries while await polls the list from the test
     * thread.
     */
    private val heard = CopyOnWriteArrayList<String>()

    private val listener = object : FairBidListener {
        override fun mediationStarted() {
            heard.add("started")
        }

        override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {
            heard.add("failed $errorCode: $errorMessage")
        }

        override fun onNetworkStarted(network: MediatedNetwork) {
            heard.add("started ${network.name}")
        }

        override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
            heard.add("failed ${network.name}: $errorMessage")
        }
    }

    @Test
    fun startReportsEachNetworkAndSendsEventsOnceTheStartEventIsAcknowledged() {
        val sdk = StartedSdk.start()
        // Waits until at least eighteen entries exist; the sorted list must then be exactly the
        // eighteen started networks.
        sdk.await { sdk.networks.size >= 18 }
        assertEquals(
            listOf("AdColony", "AdMob", "Amazon", "AppLovin", "Chartboost", "Google Ad Manager", "HyprMX", "InMobi", "Meta Audience Network",
                "Mintegral", "Ogury", "Pangle", "Tapjoy", "Unity Ads", "Verve", "Vungle", "ironSource", "myTarget").map { "started $it" },
            sdk.networks.sorted()
        )
        // Waits for the session's init timestamp to leave -1 and for event 2101 to appear in the
        // log.
        sdk.await { sdk.state.sessionData.initTimestamp != -1L && "event 2101" in sdk.serverLog() }
        val log = sdk.serverLog()
        // indexOf returns -1 when event 2000 is missing, which lies outside 0 until the index of
        // 2101. The check therefore passes only if 2000 is logged strictly before 2101.
        assertTrue(log, log.indexOf("event 2000") in 0 until log.indexOf("event 2101"))
    }

    @Test
    fun theConfigurationRequestCarriesTheSdksUrlParameters() {
        val sdk = StartedSdk.start()
        // Takes the first logged config GET. Its query must start with the fixed parameters and
        // the line must end with the 200 answer for app 120001.
        val request = sdk.serverLog().lines().first { "GET /config?" in it }
        // The value after emulator= and the install_id value are not checked.
        assertTrue(request, "GET /config?app_id=120001&sdk_version=3.41.2&auto_requesting_enabled=false&device_type=phone&emulator=" in request)
        assertTrue(request, "&install_id=" in request && request.endsWith("-> 200 configuration of app 120001 (6 placements)"))
    }

    @Test
    fun anExceptionInATaskOfTheSdksExecutorsIsReportedAsAnUncaughtException() {
        val sdk = StartedSdk.start()
        // The thrown exception must come back in an event 2999 line containing its class, its
        // message and then a stack trace.
        sdk.state().executorService.execute { throw IllegalStateException("stand-in failure") }
        sdk.await { "event 2999" in sdk.serverLog() }
        val report = sdk.serverLog().lines().first { "event 2999" in it }
        assertTrue(report, "java.lang.IllegalStateException: stand-in failure (stack trace of " in report)
    }

    @Test
    fun aNetworkWithoutItsCredentialsFailsToStartWithTheReason() {
        val state = StartedSdk.start().state
        // A fresh notifier and pool are built from the started SDK's parts, so this Unity
        // configuration starts apart from the shared SDK and reports to this test's listener.
        val notifier = MediationStartNotifier(state.mainThreadExecutorService, state.adEventReporter)
        notifier.fairBidListener = listener
        val pool = AdapterPool(
            state.contextRef, state.executorService, state.mainThreadExecutorService, LocationProvider(), state.clockHelper,
            state.fetchResultHelper, state.screenUtils, notifier, state.adImageReporter, state.utils, state.networkRegistry,
            state.mediationConfig, state.muteSettings
        )
        pool.start(listOf(AdapterConfiguration(JSONObject("""{"name": "UnityAds", "configuration": {"test_mode": "false"}}"""))))
        StartedSdk.await { heard.isNotEmpty() }
        // The listener receives the general NOT_CONFIGURED description, while the pool keeps the
        // specific reason for UnityAds.
        assertEquals(listOf("failed Unity Ads: ${AdapterErrorCode.NOT_CONFIGURED.description}"), heard)
        assertEquals("UnityAds Game ID not found", pool.getStartFailureReason("UnityAds").text)
    }

    @Test
    fun anUnreachableServerOrABadConfigurationEndsInAReportedStartFailure() {
        val state = StartedSdk.start().state
        // The working endpoint is saved here and restored after each attempt, so the shared SDK
        // keeps using it.
        val endpoint = System.getProperty(MediationConfig.ENDPOINT_PROPERTY)
        // Nothing listens on port 9; the stand-in's tracking path answers 200 with an empty body, not JSON.
        for (url in listOf("http://127.0.0.1:9/config", endpoint.replace("/config", "/track/config"))) {
            System.setProperty(MediationConfig.ENDPOINT_PROPERTY, url)
            val outcome = SettableFuture.create<Throwable?>()
            try {
                // Whatever error the load completes with, including null, is stored in outcome and
                // later handed to onConfiguration.
                MediationConfig().load("120001", state.executorService).addListener({ _, error -> outcome.set(error) }, state.executorService)
                StartedSdk.await { outcome.isDone }
            } finally {
                System.setProperty(MediationConfig.ENDPOINT_PROPERTY, endpoint)
            }
            val notifier = MediationStartNotifier(state.mainThreadExecutorService, state.adEventReporter)
            notifier.fairBidListener = listener
            // Passing no configuration together with the load's error makes SdkStarter report a
            // start failure through the notifier.
            SdkStarter.onConfiguration(null, outcome.get(), notifier)
        }
        // The attempts run in order: the unreachable port gives code -1, and the reachable
        // non-JSON answer gives code 200 with a Bad configuration message.
        StartedSdk.await { heard.size == 2 }
        assertTrue(heard.toString(), heard[0].startsWith("failed -1: "))
        assertTrue(heard.toString(), heard[1].startsWith("failed 200: Bad configuration"))
    }
}
