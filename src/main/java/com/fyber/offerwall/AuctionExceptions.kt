package com.fyber.offerwall

/** The auction answered with a 2xx whose body could not be read. */
class AuctionBodyParseException(val statusCode: Int, message: String?) : Exception(message)

/** The auction answered with a status other than 2xx (or did not answer: -1). */
class AuctionResponseException(val errorCode: Int, message: String?) : Exception(message)

/** An auction that ended without a fill (204). */
class NoFillAuctionResult(durationStart: Long, durationEnd: Long) : BaseTimedResult(durationStart, durationEnd)

/** No auction: the ad unit has no auction URL. */
class NoUrlAuctionResult(durationStart: Long, durationEnd: Long) : BaseTimedResult(durationStart, durationEnd)
