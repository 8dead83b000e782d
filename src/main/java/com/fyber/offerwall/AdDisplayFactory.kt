package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import kotlin.jvm.internal.Intrinsics

object AdDisplayFactory {

    // The argument is used as the expression text of the null-check failure message
    fun createDisplay(errorMessage: String): AdDisplay {
        val display = AdDisplay.newBuilder()
            .build()
        // Throws if build returns null, and the given message names the failing expression.
        Intrinsics.checkNotNullExpressionValue(display, errorMessage)
        return display
    }
}
