package com.fyber.offerwall

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * The exchange fallback of one placement: it runs a fallback auction alongside the request and
 * keeps the exchange fill ([filledResult]) to load if the request ends without one.
 */
interface FallbackAgent {
    /** Where the fallback is; a state moves only to one of its [transitions]. */
    enum class LoaderState {
        INITIALIZED, REQUESTING, FILL, NO_FILL, LOADING, LOADED, NOT_LOADED, EXPIRED;

        val transitions: Set<LoaderState>
            get() = when (this) {
                INITIALIZED -> setOf(REQUESTING)
                REQUESTING -> setOf(FILL, NO_FILL)
                // A fill may expire before it is loaded; LOADED can still expire, but NOT_LOADED
                // cannot.
                FILL -> setOf(LOADING, EXPIRED)
                LOADING -> setOf(LOADED, NOT_LOADED)
                LOADED -> setOf(EXPIRED)
                // These are final states: nothing leaves them, so a finished agent cannot start
                // again.
                NO_FILL, NOT_LOADED, EXPIRED -> emptySet()
            }
    }

    /** Told of each state change. */
    interface LoaderListener {
        fun onStateChanged(oldState: LoaderState, newState: LoaderState)
    }

    val state: LoaderState
    val price: Double?
    val filledResult: MarketplaceAuctionData?

    fun isFilled(): Boolean
    fun removeListener(listener: LoaderListener)
    fun start()

    /** Loads the exchange fill after [actionBeforeLoad] ran on it; null when there is none to load. */
    fun loadAd(loaderMediationRequest: MediationRequest, actionBeforeLoad: (BaseTimedResult) -> Unit): NetworkResult?
}
