package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import net.pubnative.lite.sdk.HyBidError

/** Tells what a HyBid ad request's failure means: the fetch failure for the SDK's error. */
class VerveErrorMapper {
    fun toFetchFailure(error: Throwable?): FetchFailure {
        // Anything that is not a HyBidError, including a null error, maps to UNKNOWN.
        val reason = when ((error as? HyBidError)?.errorCode) {
            HyBidError.Code.NO_FILL -> RequestFailure.NO_FILL
            HyBidError.Code.NOT_INITIALISED -> RequestFailure.ADAPTER_NOT_STARTED
            null -> RequestFailure.UNKNOWN
        }
        // The message is null when error is null.
        return FetchFailure(reason, error?.message)
    }
}
