/*
 * Translates a HyprMX SDK error into the mediation RequestFailure. Render and display errors
 * become internal, missing or invalid placement and size settings become configuration errors, and
 * any unlisted error becomes unknown.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.hyprmx.android.sdk.core.HyprMXErrors

/**
 * Maps the given [HyprMXErrors] to the appropriate [RequestFailure].
 */
fun HyprMXErrors.toRequestFailure(): RequestFailure =
    when (this) {
        HyprMXErrors.NO_FILL -> RequestFailure.NO_FILL
        HyprMXErrors.DISPLAY_ERROR,
        HyprMXErrors.AD_FAILED_TO_RENDER -> RequestFailure.INTERNAL
        HyprMXErrors.AD_SIZE_NOT_SET,
        HyprMXErrors.PLACEMENT_NAME_NOT_SET,
        HyprMXErrors.INVALID_BANNER_PLACEMENT_NAME,
        HyprMXErrors.PLACEMENT_DOES_NOT_EXIST -> RequestFailure.CONFIGURATION_ERROR
        HyprMXErrors.SDK_NOT_INITIALIZED -> RequestFailure.ADAPTER_NOT_STARTED
        else -> RequestFailure.UNKNOWN
    }
