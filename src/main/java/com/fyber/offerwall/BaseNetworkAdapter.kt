package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/**
 * A network adapter whose fetches go through a [FetchStateMachine] per ad type and instance: a fetch
 * still under way or a fill not yet shown answers the next fetch of the same key, and the fill's bid
 * can be read while it is kept.
 */
abstract class BaseNetworkAdapter : NetworkAdapter() {
    /**
     * One factory is shared by every machine, so all fetch results are built the same way.
     */
    private val fetchResultFactory = FetchResult.Factory(Utils.ClockHelper())
    private val fetchStateMap = FetchStateMap(fetchResultFactory)

    /** The bid price of the fill kept for (ad type, instance), if the network bids. */
    open fun getBidPrice(adType: Constants.AdType, instanceId: String): Double? = null

    open fun getBidPriceValue(adType: Constants.AdType, instanceId: String): Double? = null

    /** The machine for a fetch: the one under way or filled for the same key, else a new one. */
    open fun getStateMachine(fetchStateMap: FetchStateMap, fetchOptions: FetchOptions, fetchStartTime: Long): FetchStateMachine {
        // There is one machine per (ad type, instance id); a new machine for the same key replaces
        // the stored one.
        val key = FetchKey(fetchOptions.adType, fetchOptions.networkInstanceId)
        val existing = fetchStateMap.stateMachines[key]
        // An existing machine is reused only if none of the three checks hits and it is still
        // fetching or ready; otherwise a fresh machine takes its place.
        if (existing != null && !FetchStateMap.failCanceledFetch(existing, fetchOptions) &&
            !FetchStateMap.isFetchOverdue(existing, fetchStartTime) && !FetchStateMap.isReadyButUnavailable(existing) &&
            (existing.state == FetchState.fetching || existing.state == FetchState.ready)
        ) {
            return existing
        }
        // The new machine is stored under its key, so later fetches and show() find it;
        // NO_RESPONSE_CACHE_WINDOW_MS (60 000 ms) bounds the wait for an unanswered fetch.
        return FetchStateMachine(fetchOptions, fetchStartTime, NO_RESPONSE_CACHE_WINDOW_MS, fetchResultFactory)
            .also { fetchStateMap.stateMachines[key] = it }
    }

    /** The ad kept for (ad type, instance) when its fetch is in one of [states]. */
    fun getCachedAd(adType: Constants.AdType, instanceId: String, states: List<FetchState>): CachedAd? =
        fetchStateMap.stateMachines[FetchKey(adType, instanceId)]?.takeIf { it.state in states }?.result

    /** Whether the machine answers a fetch from its fill, without asking the network. */
    open fun isRequestCached(fetchStateMachine: FetchStateMachine): Boolean = fetchStateMachine.state == FetchState.ready

    override fun fetch(fetchOptions: FetchOptions): FetchHandle {
        val handle = FetchHandle(System.currentTimeMillis())
        val machine = getStateMachine(fetchStateMap, fetchOptions, handle.startTime)
        // retried is true when the answer comes from a kept fill rather than from a new network
        // fetch.
        handle.retried = isRequestCached(machine)
        // A network fetch starts only if the machine may move to fetching; otherwise this caller
        // waits on the machine's existing future.
        if (machine.transitionTo(FetchState.fetching)) {
            performNetworkFetch(fetchOptions).addListener({ fetched, _ ->
                val cachedAd = fetched?.cachedAd
                // The ad is stored before the state changes, so a machine seen as ready already
                // holds it.
                machine.result = cachedAd
                if (cachedAd != null && machine.transitionTo(FetchState.ready)) {
                    machine.fetchResultFuture.set(fetchResultFactory.createSuccess())
                } else if (cachedAd == null && machine.transitionTo(FetchState.failed)) {
                    // A failed fetch that gives no failure is reported as UNKNOWN.
                    machine.fetchResultFuture.set(fetchResultFactory.createFailure(fetched?.fetchFailure ?: FetchFailure.UNKNOWN))
                }
            }, executorService)
        }
        // Every handle, new fetch or reused, completes from the machine's future, so callers
        // sharing a machine get the same result.
        machine.fetchResultFuture.addListener({ result, _ -> handle.future.set(result) }, executorService)
        return handle
    }

    /**
     * The ready state alone is not enough; the kept ad must also still report itself available.
     */
    override fun isReady(adType: Constants.AdType, instanceId: String): Boolean =
        getCachedAd(adType, instanceId, listOf(FetchState.ready))?.isAvailable() == true

    /** Shows the fill kept for (ad type, instance); its machine turns dirty, so the next fetch asks the network. */
    override fun show(adType: Constants.AdType, instanceId: String, showRequest: Any?): AdDisplay {
        val machine = fetchStateMap.stateMachines[FetchKey(adType, instanceId)]
        val cachedAd = machine?.result
        // The machine goes dirty only when the kept ad is really shown; if any check fails, the
        // base class show() handles the request.
        return if (cachedAd != null && cachedAd.isAvailable() && machine.transitionTo(FetchState.dirty)) {
            reportAdImages(adType, cachedAd.show(), showRequest)
        } else {
            super.show(adType, instanceId, showRequest)
        }
    }

    private companion object {
        /** How long a fetch without an answer is waited for before a new fetch replaces it. */
        const val NO_RESPONSE_CACHE_WINDOW_MS = 60_000L
    }
}
