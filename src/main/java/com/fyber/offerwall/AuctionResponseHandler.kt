/*
 * Turns the HTTP outcome of an auction request into the completion of a single future. The HTTP
 * layer calls process first to parse the body, then onSuccess or onError. Every path either sets a
 * response or sets an exception on the future. The last status code and parse or IO error message
 * are kept in public fields for callers to inspect afterwards.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

class AuctionResponseHandler(
    val completionFuture: SettableFuture<AuctionRequestResponse>
) : JsonObjectResponseHandler {

    /**
     * Stays -1 until process has run at least once.
     */
    var lastStatusCode: Int = -1

    /**
     * Set only when process hits a JSON or IO error; otherwise it keeps its previous value.
     */
    var lastErrorMessage: String? = null

    override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?, message: String?) {
        Logger.debug("AuctionRequestResponseHandler - onError")
        val logMessage = """
            AuctionRequestResponseHandler - auction request Failed: 
            Status code: $statusCode
            Error message: $message
            Server response:
            ${Utils.safeJsonPrettyPrint(response)}
            """
        FairBidHttpUtils.concatenateListIntoString(headers)
        Logger.error(logMessage.trimIndent())
        // A 2xx code reaching onError means the body could not be parsed, as when process throws
        // AuctionBodyParseException for a 200 with malformed JSON. A code such as 500 is reported
        // as AuctionResponseException instead.
        if (statusCode in 200..299) {
            completionFuture.setException(AuctionBodyParseException(statusCode, message))
        } else {
            completionFuture.setException(AuctionResponseException(statusCode, message))
        }
    }

    override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?) {
        Logger.debug("AuctionRequestResponseHandler - onSuccess")
        val joinedHeaders = FairBidHttpUtils.concatenateListIntoString(headers)
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Logger.debug("Auction replied with a 204 (no fill)")
        }
        // A 204 leaves response null because process skips parsing, so an empty JSONObject is used
        // and consumers never receive null.
        completionFuture.set(AuctionRequestResponse(statusCode, joinedHeaders, response ?: JSONObject()))
    }

    override fun process(statusCode: Int, message: String?, inputStream: InputStream): JSONObject? {
        lastStatusCode = statusCode
        // 204 carries no body, so parsing is skipped entirely.
        return if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            null
        } else {
            try {
                super.process(statusCode, message, inputStream)
            } catch (e: JSONException) {
                Logger.error("AuctionRequestResponseHandler - There was an error while parsing the response - ${e.message}", e)
                lastErrorMessage = e.message
                // The JSON error is rethrown with the status code and a message of the form
                // "<statusCode> <message>", which lets onError classify it as a body parse
                // failure.
                throw AuctionBodyParseException(statusCode, "$statusCode $message")
            } catch (e: IOException) {
                // IO failures are recorded but rethrown unchanged.
                lastErrorMessage = e.message
                throw e
            }
        }
    }
}
