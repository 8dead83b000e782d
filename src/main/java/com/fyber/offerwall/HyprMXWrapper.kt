package com.fyber.offerwall

import com.fyber.fairbid.internal.ContextReference
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXIf
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds what HyprMX setup needs: the SDK instance, context source, ids, whether the advertising id is
 * disabled and the init listener.
 */
internal class HyprMXWrapper(
    val hyprMX: HyprMX,
    val contextReference: ContextReference,
    val distributorId: String,
    val userId: String,
    val advertisingIdDisabled: Boolean,
    initListener: HyprMXIf.HyprMXInitializationListener?
) {
    val initializationListener: HyprMXIf.HyprMXInitializationListener? = initListener

    /** Whether the SDK runs with HyprMX's test distributor and placements. */
    val testMode = AtomicBoolean(false)
    /**
     * Atomic so that marking setup as started is visible across threads.
     */
    val initStarted = AtomicBoolean(false)

    companion object {
        // In the companion object, so one value is shared by every wrapper. It starts as unknown.
        var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN
    }
}
