/*
 * Keeps an insertion-ordered map exposed as closeTimestamps, and the clock helper exposed as
 * timeSource.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Utils

class FullscreenCloseTracker(val clockHelper: Utils.ClockHelper) {
    val cache = LinkedHashMap<Any, Any>()
    val closeTimestamps get() = cache
    val timeSource get() = clockHelper
}
