package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.concurrent.CopyOnWriteArrayList

/** Process-wide parts of the mediation that settings reach after start. */
class MediationComponents private constructor() {
    private val muteController = MuteController()

    fun muteController(): MuteController = muteController

    /** Passes the mute setting to every started adapter. */
    class MuteController {
        private val adapters = CopyOnWriteArrayList<NetworkAdapter>()

        @Volatile
        var muted: Boolean = false
            private set

        /** Adds a started adapter and gives it the current setting. */
        fun register(adapter: NetworkAdapter) {
            // addIfAbsent stops repeat registration from adding the adapter twice. The adapter
            // still gets the current setting every time.
            adapters.addIfAbsent(adapter)
            adapter.muteAdsOnStart(muted)
        }

        fun setMuted(muted: Boolean) {
            // The setting is stored before the loop, so an adapter that registers meanwhile reads
            // the new value. The loop walks a snapshot of the list.
            this.muted = muted
            adapters.forEach { it.muteAdsOnStart(muted) }
        }
    }

    companion object {
        @JvmStatic
        val instance = MediationComponents()
    }
}
