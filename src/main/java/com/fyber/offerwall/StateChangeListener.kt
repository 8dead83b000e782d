/*
 * Listens to one FallbackAgent's state changes and, on certain states, drops that agent from the
 * registry's entries under its key and detaches itself from it. After that removal, later state
 * changes of that agent no longer reach this listener.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants

internal class StateChangeListener(private val registry: MediationServices, private val key: Pair<Constants.AdType, Int>) :
    FallbackAgent.LoaderListener {

    override fun onStateChanged(oldState: FallbackAgent.LoaderState, newState: FallbackAgent.LoaderState) {
        // Ordinals 0 to 4 trigger removal; any higher ordinal leaves the registry unchanged. The
        // removal is null-safe when the key is already gone.
        when (newState.ordinal) {
            0, 1, 2, 3, 4 -> {
                (registry.entries.remove(key) as FallbackAgent?)?.removeListener(this)
            }
            else -> {
                /* no-op */
            }
        }
    }
}
