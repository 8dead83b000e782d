package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure

/** Pangle load error codes as fetch failures: 20001 is no fill, 40000-40999 a request or setup error. */
object PangleAdErrorMapper {
    /**
     * The range is inclusive: 40000 and 40999 are both configuration errors, while 30000 falls to
     * UNKNOWN.
     */
    fun getFetchFailure(code: Int): FetchFailure = when (code) {
        20001 -> FetchFailure(RequestFailure.NO_FILL, "No fill")
        in 40000..40999 -> FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Pangle error $code")
        else -> FetchFailure(RequestFailure.UNKNOWN, "Pangle error $code")
    }
}
