package com.fyber.offerwall

/**
 * An abstract [ResponseHandler] that holds [RetryingTask] callbacks and notifies them
 * whether a response succeeded or failed.
 * Subclasses should override [isSuccessful] and [handleFailure] to implement the sdk specific logic.
 */
internal abstract class ResponseHandler<T> : com.fyber.fairbid.http.responses.ResponseHandler<T> {

    /**
     * A set, so adding the same task twice still notifies it once per response.
     */
    private val callbacks = HashSet<RetryListener>()

    /**
     * Adds a callback function.
     */
    fun addCallback(callback: RetryingTask) {
        callbacks.add(callback)
    }

    /**
     * Adds a listener of the outcome.
     */
    fun add(callback: RetryListener) {
        callbacks.add(callback)
    }

    /**
     * What to do when there's a failure. Receives the status code, the response and the message.
     */
    abstract fun handleFailure(statusCode: Int, response: T?, message: String?)

    /**
     * Returns true if the response counts as a success.
     */
    abstract fun isSuccessful(statusCode: Int, response: T?): Boolean

    /**
     * A transport error always runs handleFailure first, then reports failure to every callback.
     */
    final override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: T?, message: String?) {
        handleFailure(statusCode, response, message)
        for (callback in callbacks) {
            callback.onFailure()
        }
    }

    /**
     * A received response still counts as a failure when isSuccessful returns false; handleFailure
     * is not called on this path.
     */
    final override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: T?) {
        val successful = isSuccessful(statusCode, response)
        if (successful) {
            for (callback in callbacks) {
                callback.onSuccess()
            }
        } else {
            for (callback in callbacks) {
                callback.onFailure()
            }
        }
    }

    /**
     * Interface to communicate back the result of the call.
     */
    interface RetryListener {

        fun onFailure()
        fun onSuccess()
    }
}
