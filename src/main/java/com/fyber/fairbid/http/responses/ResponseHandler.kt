package com.fyber.fairbid.http.responses

import java.io.InputStream

/**
 * Gets the outcome of one HTTP request: [process] turns the body into a [T], then [onSuccess]
 * (2xx) or [onError] (any other status, or no answer: status -1) is called.
 */
interface ResponseHandler<T> {
    /** Reads the body; by default it is not read. */
    fun process(statusCode: Int, contentType: String?, inputStream: InputStream): T? = null

    fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: T?)

    /**
     * response is what process read from the error body. It is null when the request got no
     * answer.
     */
    fun onError(statusCode: Int, headers: Map<String, List<String>>, response: T?, message: String?)
}
