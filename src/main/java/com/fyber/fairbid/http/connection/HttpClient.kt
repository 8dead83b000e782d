/*
 * Builds and runs HTTP requests. The Builder collects the URL, handler, body, user agent, headers
 * and timeout, and build() fixes them in an HttpConnection. trigger() runs that connection as a
 * Runnable on the given executor. run() uses POST when a body provider is set and GET otherwise,
 * lets the handler parse the body, then calls onSuccess for 2xx or onError for other statuses.
 * Transport and argument failures reach onError with status -1 and no headers.
 */
package com.fyber.fairbid.http.connection

import com.fyber.fairbid.http.requests.PostBodyProvider
import com.fyber.fairbid.http.requests.UserAgentProvider
import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.internal.Logger
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

/**
 * The SDK's HTTP client (HttpURLConnection): a GET, or a POST when a body is given, run on an
 * executor, its outcome given to a [ResponseHandler].
 */
object HttpClient {
    @JvmStatic
    fun createHttpConnectionBuilder(url: String?): Builder = Builder(url)

    class Builder internal constructor(private val url: String?) {
        private var handler: ResponseHandler<*>? = null
        private var body: PostBodyProvider? = null
        private var userAgent: UserAgentProvider? = null
        private val headers = LinkedHashMap<String, String>()
        // Used for both the connect and the read timeout; 10,000 ms unless withTimeout changes it.
        private var timeoutMillis = 10_000

        fun withResponseHandler(handler: ResponseHandler<*>?): Builder = apply { this.handler = handler }
        fun withPostBodyProvider(body: PostBodyProvider?): Builder = apply { this.body = body }
        fun withUserAgentProvider(userAgent: UserAgentProvider?): Builder = apply { this.userAgent = userAgent }
        // Headers are merged: a later call overwrites a name already present, and null adds
        // nothing.
        fun withHeaders(headers: Map<String, String>?): Builder = apply { headers?.let { this.headers.putAll(it) } }
        fun withTimeout(millis: Int): Builder = apply { timeoutMillis = millis }

        @Suppress("UNCHECKED_CAST")
        fun build(): HttpConnection<*> =
            HttpConnection(url, handler as ResponseHandler<Any?>?, body, userAgent, headers, timeoutMillis)
    }

    class HttpConnection<T> internal constructor(
        private val url: String?,
        private val handler: ResponseHandler<T>?,
        private val body: PostBodyProvider?,
        private val userAgent: UserAgentProvider?,
        private val headers: Map<String, String>,
        private val timeoutMillis: Int
    ) : Runnable {
        fun trigger(executor: Executor) {
            executor.execute(this)
        }

        override fun run() {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                // Custom headers are set first, so a User-Agent from the provider replaces one
                // given in headers.
                headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
                userAgent?.getUserAgent()?.let { connection.setRequestProperty("User-Agent", it) }
                val body = body
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", body.contentType)
                    // The body is written before responseCode is read, which sends the request.
                    // Without a body the connection keeps its default GET method.
                    connection.outputStream.use { it.write(body.getBody()) }
                }
                val status = connection.responseCode
                // HttpURLConnection returns the status line under a null key, and that entry is
                // dropped here.
                val responseHeaders = connection.headerFields.filterKeys { it != null }
                val stream: InputStream? = if (status in 200..299) connection.inputStream else connection.errorStream
                val response = try {
                    stream?.let { handler?.process(status, connection.contentType, it) }
                } catch (e: Exception) {
                    // A parse failure ends the request here with a null response. The inner
                    // finally still closes the stream, and the outer finally disconnects.
                    handler?.onError(status, responseHeaders, null, "Could not read the response: ${e.message}")
                    return
                } finally {
                    stream?.close()
                }
                if (status in 200..299) {
                    handler?.onSuccess(status, responseHeaders, response)
                } else {
                    // For a non-2xx status the handler has parsed the error stream (for example a
                    // 404 body) and gets the server's reason phrase as the message.
                    handler?.onError(status, responseHeaders, response, connection.responseMessage)
                }
            } catch (e: IOException) {
                Logger.debug("HttpClient - request to $url failed: $e")
                // -1 marks that there is no HTTP status, because the exchange failed before a
                // response arrived or while it was being read.
                handler?.onError(-1, emptyMap(), null, e.toString())
            } catch (e: IllegalArgumentException) {
                // Invalid arguments, such as a negative timeout, are reported the same way as I/O
                // failures.
                handler?.onError(-1, emptyMap(), null, e.toString())
            } finally {
                connection?.disconnect()
            }
        }
    }
}
