package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger

/** The [ResponseHandler] of one sent event: any 2xx answer is a success. */
internal class ResponseCollector(private val eventCode: Int) : ResponseHandler<Any>() {
    override fun handleFailure(statusCode: Int, response: Any?, message: String?) {
        Logger.debug("Event $eventCode was not sent - status code: $statusCode - $message")
    }

    /**
     * Only 2xx codes count as success. A 1xx or 3xx code is handled as a failure and logged.
     */
    override fun isSuccessful(statusCode: Int, response: Any?): Boolean = statusCode in 200..299
}
