package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.inmobi.ads.InMobiAdRequestStatus

/** What every InMobi ad request carries, and InMobi's load statuses as fetch failures. */
internal object InMobiConstants {
    /** The extras every InMobi ad starts from (none so far); each ad adds the adapter's CPRA flag. */
    val defaultExtras: Map<String, String> = emptyMap()

    /**
     * Maps an InMobi load status to a fetch failure and keeps InMobi's message as the detail. Any
     * status code not listed here becomes UNKNOWN.
     */
    fun toFetchFailure(status: InMobiAdRequestStatus): FetchFailure {
        val requestFailure = when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> RequestFailure.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> RequestFailure.NETWORK_ERROR
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> RequestFailure.TIMEOUT
            // An invalid request is treated as a setup problem, not a remote one.
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> RequestFailure.CONFIGURATION_ERROR
            InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> RequestFailure.REMOTE_ERROR
            else -> RequestFailure.UNKNOWN
        }
        return FetchFailure(requestFailure, status.message)
    }
}
