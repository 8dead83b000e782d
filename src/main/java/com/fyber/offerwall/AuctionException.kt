package com.fyber.offerwall

/** Why a placement request's auction gave no fill; [reason] is what the fallback reports. */
sealed class AuctionException(val reason: FallbackReason, message: String?, cause: Throwable? = null) :
    Exception(message, cause) {

    /** The auction said to serve the mediation winner, but the waterfall had none. */
    class NoTmnFill : AuctionException(FallbackReason.NO_TMN_FILL, "The auction returned a TMN fill but the waterfall had none")

    /** The auction answered with an exchange bid while the marketplace is disabled. */
    class MarketplaceDisabled : AuctionException(FallbackReason.MARKETPLACE_DISABLED, "The marketplace is disabled")

    /** The auction had no fill. */
    class NoFill : AuctionException(FallbackReason.NO_FILL, "The auction had no fill")

    /**
     * Any other failure, reported as UNKNOWN, keeping the wrapped exception's message and cause.
     */
    class Unknown(cause: Exception) : AuctionException(FallbackReason.UNKNOWN, cause.message, cause)

    /** The exchange fill of the auction failed to load. */
    class ExchangeFetchFailure(message: String) : AuctionException(FallbackReason.EXCHANGE_FETCH_FAILURE, message)

    /** The programmatic network fill of the auction failed to load. */
    class NetworkFetchFailure(message: String) : AuctionException(FallbackReason.NETWORK_FETCH_FAILURE, message)

    companion object {
        /** The throwable itself when it is an AuctionException, else Unknown wrapping it. */
        @JvmStatic
        fun from(throwable: Throwable?): AuctionException = when (throwable) {
            is AuctionException -> throwable
            // A null throwable still gives an Unknown, so from() never returns null and callers
            // always get a reason.
            null -> Unknown(Exception("Unknown error"))
            is Exception -> Unknown(throwable)
            else -> Unknown(Exception(throwable))
        }
    }
}
