package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.CachedAd

/** Where one network fetch stands: not started, under way, filled, filled and shown, or failed. */
enum class FetchState { idle, fetching, ready, dirty, failed }

/** An adapter's fetch state machine is kept per ad type and instance. */
data class FetchKey(val adType: Constants.AdType, val instanceId: String)

/**
 * One fetch of [fetchOptions] begun at [startTime]: its [state] moves idle -> fetching -> ready or
 * failed (and ready -> dirty once shown); [fetchResultFuture] is set once, on the move out of fetching.
 */
class FetchStateMachine(
    @JvmField val fetchOptions: FetchOptions,
    @JvmField val startTime: Long,
    @JvmField val noResponseCacheWindow: Long,
    @JvmField val fetchResultFactory: FetchResult.Factory
) {
    @JvmField
    val fetchResultFuture: SettableFuture<FetchResult> = SettableFuture.create()

    /**
     * Volatile lets readers check the state without taking the lock that transitionTo holds.
     */
    @Volatile
    var state: FetchState = FetchState.idle
        private set

    /** The ad the fetch loaded, once ready. */
    @Volatile
    var result: CachedAd? = null

    /**
     * Synchronized so the check and the set are one step: if two callers race to move out of
     * fetching (to ready and to failed), only the first gets true.
     */
    @Synchronized
    fun transitionTo(newState: FetchState): Boolean {
        val allowed = when (newState) {
            FetchState.fetching -> state == FetchState.idle
            FetchState.ready, FetchState.failed -> state == FetchState.fetching
            FetchState.dirty -> state == FetchState.ready
            // Nothing moves back to idle, so a finished machine cannot be fetched again.
            FetchState.idle -> false
        }
        if (allowed) {
            state = newState
        }
        return allowed
    }
}
