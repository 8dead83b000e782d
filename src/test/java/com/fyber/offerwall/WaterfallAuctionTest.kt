/*
 * Checks WaterfallAuction and NonTraditionalNetworksRequest against the started SDK's
 * SessionState, using UnityAds network models on placement 1001. The waterfall asks one instance
 * at a time and stops at a fill, the audit timeout ends a pending fetch, and non-traditional
 * fetches go on past a network that has no adapter. The top-level awaited() and startedState()
 * wait for futures and for the adapter pool while letting the SDK's main-looper work run.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * Waits for this future, running the main looper meanwhile (the network stand-ins answer there)
 * after the first [holdMs] ms (networks answering late).
 */
internal fun <T> SettableFuture<T>.awaited(holdMs: Long = 0): T {
    // The hold comes before any polling, so answers posted in the meantime wait in the queue for
    // the whole holdMs.
    Thread.sleep(holdMs)
    // Polls isDone for up to 20 000 ms; get() then reads the completed value.
    StartedSdk.await(20_000) { isDone }
    return get()
}

/** The started SDK's graph, once its configuration and adapters are there. */
internal fun startedState(): SessionState = StartedSdk.start().state.also {
    // Waiting on adaptersFuture means the adapter pool is filled before any request uses it.
    StartedSdk.await(20_000) { it.adapterPool.adaptersFuture.isDone }
}

@RunWith(RobolectricTestRunner::class)
class WaterfallAuctionTest {
    /**
     * Taken when JUnit creates the test instance, before the test method runs.
     */
    private val state = startedState()

    /**
     * Only the network name, instance id and network type vary; all other arguments are fixed.
     */
    private fun model(network: String, instanceId: String, networkType: Int = NetworkModel.TRADITIONAL) =
        NetworkModel(network, 1, AdType.INTERSTITIAL, networkType, 10011, instanceId, emptyList(), emptyMap(),
            1.0, 1.0, 0.0, 0.0, AdConfigFactory(), 0)

    /**
     * The instances become UnityAds models in the given order, which is the order in which the
     * waterfall asks them.
     */
    private fun waterfall(auditTimeoutMs: Int, vararg instances: String) = WaterfallAuction(
        WaterfallAuction.AuctionParams(
            state.placementsHandler.getPlacementForId(1001), state.adapterPool, state.frequencyCapper, state.screenUtils,
            instances.map { model("UnityAds", it) }, state.adEventReporter, state.fetchResultHelper
        ).apply {
            this.auditTimeoutMs = auditTimeoutMs
            mediationRequest = MediationRequest(AdType.INTERSTITIAL, 1001)
        }
    )

    @Test
    fun asksOneNetworkAtATimeAndStopsAtTheFirstFill() {
        // 10 s is long enough that the audit timeout plays no part in this test.
        val waterfall = waterfall(10_000, "w_nofill", "w_fill", "w_later")
        // started from the SDK's pool, as PlacementRequest's listeners start it
        state.executorService.execute {
            waterfall.scheduleAuditTimeout()
            // Checking the first entry starts the chain: the no fill moves on to w_fill, whose
            // fill ends it, and w_later is never asked and comes back as SKIPPED.
            waterfall.checkEntry(waterfall.entryIterator.next(), false)
        }
        val results = waterfall.auctionResult.awaited()
        assertEquals(listOf(RequestFailure.NO_FILL, null, RequestFailure.SKIPPED), results.map { it.fetchResult.fetchFailure?.errorType })
    }

    @Test
    fun auditTimeoutEndsTheFetchInFlightAndSkipsTheRest() {
        val waterfall = waterfall(200, "t_first", "t_second")
        // The main looper is not run, so the first network, once asked, never answers.
        state.executorService.execute {
            waterfall.checkEntry(waterfall.entryIterator.next(), false)
            waterfall.scheduleAuditTimeout()
        }
        // Uses get() rather than awaited(), so the main looper is not run; after 200 ms the first
        // fetch ends as TIMEOUT and the unasked second one as SKIPPED.
        val results = waterfall.auctionResult.get(15, TimeUnit.SECONDS)
        assertEquals(listOf(RequestFailure.TIMEOUT, RequestFailure.SKIPPED), results.map { it.fetchResult.fetchFailure?.errorType })
    }

    @Test
    fun nonTraditionalNetworksGoOnPastOneThatCannotBeAsked() {
        val request = NonTraditionalNetworksRequest(
            MediationRequest(AdType.INTERSTITIAL, 1001), state.placementsHandler.getPlacementForId(1001),
            listOf(model("NotInTheBuild", "n_1", NetworkModel.NON_TRADITIONAL), model("UnityAds", "n_2", NetworkModel.NON_TRADITIONAL)),
            state.adapterPool, state.frequencyCapper, state.screenUtils, state.fetchResultHelper, state.adEventReporter,
            Utils.ClockHelper(), state.executorService
        )
        request.fetchNonTraditionalNetworks()
        // The destructuring takes the fetches in the map's iteration order, which must match the
        // models' order for the assertions to hold.
        val (notStarted, asked) = request.instanceFetches.values.map { it.future.awaited() }
        // The network with no adapter fails as ADAPTER_NOT_STARTED, while the UnityAds fetch still
        // runs and succeeds.
        assertEquals(RequestFailure.ADAPTER_NOT_STARTED, notStarted.fetchFailure?.errorType)
        assertTrue(asked.isSuccess)

        // the audit drops networks whose adapter is not of the non-traditional kind (UnityAds' is not)
        val placement = state.placementsHandler.getPlacementForId(1001)
        val clock = Utils.ClockHelper()
        val fallback = ExchangeFallback(placement, placement.defaultAdUnit, state.mediationConfig, request.mediationRequest, clock,
            state.adEventReporter, state.adapterPool, state.executorService, state.adRequestContext, state.trackingIdsUtils,
            state.privacyStore, state.screenUtils, state.userSessionTracker, state.fetchResultHelper, state.expirationManager)
        // The fallback and this placement request share the request's MediationRequest and one
        // clock.
        val audit = PlacementRequest(placement, placement.defaultAdUnit, state.mediationConfig, request.mediationRequest, clock,
            state.adEventReporter, state.adapterPool, state.frequencyCapper, state.executorService, state.fullscreenCloseTracker,
            state.adRequestContext, state.trackingIdsUtils, state.privacyStore, state.screenUtils, state.userSessionTracker,
            state.fetchResultHelper, fallback).auditWaterfall(request, emptyList(), 0L, null)
        // Both fetched networks are dropped, which leaves no results.
        assertEquals(0, audit.networkResults.size)
    }
}
