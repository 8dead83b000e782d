package com.fyber.fairbid.internal

import com.fyber.offerwall.SdkVersion
import java.util.concurrent.atomic.AtomicReference

/** Where the SDK is in its start: not started, starting (configuration loading) or started. */
class FairBidState(val sdkVersion: SdkVersion, val utils: Utils) {
    enum class State { NOT_STARTED, STARTING, STARTED }

    private val state = AtomicReference(State.NOT_STARTED)

    fun getState(): State = state.get()

    /** Moves to STARTING; false when a start already happened. */
    fun setStarting(): Boolean = state.compareAndSet(State.NOT_STARTED, State.STARTING)

    /**
     * Unconditional, so it moves to STARTED from any state, even NOT_STARTED.
     */
    fun setStarted() {
        state.set(State.STARTED)
    }

    fun isFairBidSdkStartedOrStarting(): Boolean = state.get() != State.NOT_STARTED

    fun hasStarted(): Boolean = state.get() == State.STARTED
}
