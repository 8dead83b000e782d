/*
 * Tracks a paused or resumed flag that changes only through an atomic compare-and-set. Only a real
 * state change updates the timestamps and notifies listeners, so repeated pause() or resume()
 * calls do nothing. Listeners are held in a copy-on-write list, so adding or removing one during
 * notification does not disturb the loop in progress.
 */
package com.fyber.fairbid.common.concurrency

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether something (the app, a session) is paused, with listeners told of each change.
 */
open class PauseSignal(@JvmField val name: String) {
    @JvmField
    val paused = AtomicBoolean(false)

    @JvmField
    var lastStateChangeTime: Long = System.currentTimeMillis()

    @JvmField
    var pauseStartTime: Long = 0L

    @JvmField
    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    interface Listener {
        fun onPause(signal: PauseSignal)
        fun onResume(signal: PauseSignal)
    }

    /** The listener type under its other name. */
    interface PauseListener : Listener

    open fun pause() {
        if (paused.compareAndSet(false, true)) {
            // Both timestamps take the same instant, so a pause's start equals its last state
            // change.
            pauseStartTime = System.currentTimeMillis()
            lastStateChangeTime = pauseStartTime
            Logger.debug("PauseSignal \"$name\" is pausing")
            listeners.forEach { it.onPause(this) }
        }
    }

    open fun resume() {
        // Resume logs nothing and leaves pauseStartTime unchanged.
        if (paused.compareAndSet(true, false)) {
            lastStateChangeTime = System.currentTimeMillis()
            listeners.forEach { it.onResume(this) }
        }
    }
}
