// Stand-in for the HyprMX SDK's entry point (com.hyprmx.android.sdk.core.HyprMX): initialisation, consent and
// the placements by name.
package com.hyprmx.android.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.placement.Placement

object HyprMX {
    internal val main = Handler(Looper.getMainLooper())
    private val placements = HashMap<String, Placement>()

    @Volatile
    internal var initialized = false

    fun setConsentStatus(consentStatus: ConsentStatus) {
        Log.d("HyprMX", "consent $consentStatus")
    }

    /** Initialises on the main looper; an empty distributor id fails. */
    fun initialize(
        context: Context?,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus,
        ageRestrictedUser: Boolean,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        Log.d("HyprMX", "initialize distributor $distributorId user $userId consent $consentStatus age restricted $ageRestrictedUser")
        main.post {
            initialized = context != null && distributorId.isNotEmpty()
            if (initialized) listener?.initializationComplete() else listener?.initializationFailed()
        }
    }

    /** The one placement of that name. */
    @Synchronized
    fun getPlacement(placementName: String): Placement = placements.getOrPut(placementName) { Placement(placementName) }
}
