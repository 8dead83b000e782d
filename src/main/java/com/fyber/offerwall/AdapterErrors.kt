package com.fyber.offerwall

import org.json.JSONException
import java.util.concurrent.TimeoutException

/** Why an auction, or the load of its winner, failed; each carries its reason as its message. */
sealed class AdapterErrors(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NetworkConfigMissing : AdapterErrors("The waterfall has no configuration for the winning network")
    class PmnAdapterMissing(network: String) : AdapterErrors("No programmatic adapter for $network")
    class MarketplaceAdapterMissing : AdapterErrors("The marketplace adapter is not available")
    class JsonParseError : AdapterErrors("The auction answer could not be parsed")
    class RequestError(message: String, cause: Throwable? = null) : AdapterErrors(message, cause)
    class InvalidResponse(message: String) : AdapterErrors(message)
    class EmptyResponse(message: String) : AdapterErrors(message)
    /**
     * This keeps the timeout's own message, or uses "Timed out" when it has none.
     */
    class Timeout(cause: TimeoutException) : AdapterErrors(cause.message ?: "Timed out", cause)

    object Mapper {
        /** [t] as one of these errors: itself, a timeout, a parse error, else a request error keeping [t] as its cause. */
        @JvmStatic
        fun map(t: Throwable): AdapterErrors = when {
            // Order matters here. An AdapterErrors passes through unchanged, so it is never
            // re-wrapped as a RequestError.
            t is AdapterErrors -> t
            t is TimeoutException -> Timeout(t)
            // The JSONException is dropped; only the fixed parse message remains.
            t is JSONException -> JsonParseError()
            else -> RequestError(t.message ?: t.toString(), t)
        }
    }
}
