package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchResult

/** The state a fetch result gives a waterfall or non-traditional entry. */
object FetchStatusMapper {
    /** Null when the result tells no state to show: a cancelled fetch, or one not yet requested. */
    fun toEntryState(result: FetchResult): WaterfallAuction.EntryState? {
        // A result with no failure counts as a fill.
        val failure = result.fetchFailure ?: return WaterfallAuction.EntryState.FILL
        // Error types not listed here, such as NETWORK_ERROR or INTERNAL, show as NO_FILL.
        return when (failure.errorType) {
            RequestFailure.NO_FILL -> WaterfallAuction.EntryState.NO_FILL
            RequestFailure.TIMEOUT -> WaterfallAuction.EntryState.TIMEOUT
            RequestFailure.SKIPPED -> WaterfallAuction.EntryState.SKIPPED
            RequestFailure.CAPPED -> WaterfallAuction.EntryState.CAPPED
            RequestFailure.ADAPTER_NOT_STARTED -> WaterfallAuction.EntryState.ADAPTER_ERROR
            RequestFailure.UNSUPPORTED_AD_TYPE -> WaterfallAuction.EntryState.UNSUPPORTED_AD_TYPE
            RequestFailure.CANCELED, RequestFailure.NOT_YET_REQUESTED -> null
            else -> WaterfallAuction.EntryState.NO_FILL
        }
    }
}
