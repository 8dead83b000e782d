/*
 * Runs the auction response handler against a local HTTP server. answer() starts a server on a
 * free loopback port, posts an empty JSON body, and waits on the future that the handler
 * completes. It returns either the response or the exception that failed it. The tests then check
 * which answers count as a response and which count as failures, and when parsed DTX auction data
 * is valid and when it expires.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuctionResponseHandlerTest {
    /** Posts to a server that answers [status] with [body] and returns what the handler made of it. */
    private fun answer(status: Int, body: String): Any {
        // Port 0 lets the OS pick a free port, which is read back from server.address to build the
        // URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/auction") { exchange ->
            exchange.requestBody.readBytes()
            exchange.responseHeaders.add("X-IA-Ad-Type", "14")
            val bytes = body.toByteArray()
            // For this server a length of -1 means no body, which the empty answers such as 204
            // need; a positive length sends the bytes.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val future = SettableFuture.create<AuctionRequestResponse>()
            HttpClient.createHttpConnectionBuilder("http://127.0.0.1:${server.address.port}/auction")
                .withPostBodyProvider(JsonPostBodyProvider(JSONObject()))
                .withResponseHandler(AuctionResponseHandler(future))
                .build()
                .trigger(Executors.newSingleThreadExecutor())
            return try {
                future.get(5, TimeUnit.SECONDS)
            } catch (e: ExecutionException) {
                // Returns the failure's cause instead of throwing it, so a test can cast it to the
                // exception type it expects.
                e.cause!!
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun eachAnswerKindEndsTheAuctionFuture() {
        val filled = answer(200, """{"auction": {"pricing_value": 1.5}}""") as AuctionRequestResponse
        assertEquals("14", filled.headers["X-IA-Ad-Type"])
        assertEquals(1.5, filled.response.getJSONObject("auction").getDouble("pricing_value"), 0.0)

        // A 204 completes the future as a response with an empty body, not as a failure.
        val noFill = answer(204, "") as AuctionRequestResponse
        assertEquals(204, noFill.statusCode)
        assertEquals(0, noFill.response.length())

        // An unparseable 200 body fails with a parse exception that carries the status. A 500
        // fails with a response exception that carries it as errorCode.
        assertEquals(200, (answer(200, "{oops") as AuctionBodyParseException).statusCode)
        assertEquals(500, (answer(500, "") as AuctionResponseException).errorCode)
    }

    @Test
    fun answersWithoutAnAdAreInvalid() {
        val now = System.currentTimeMillis()
        val dtx = { markup: String ->
            AuctionData.Dtx(TrackingUrls.NO_TRACKING, null, null, null, null, 1.0, true, null,
                AuctionData.AuctionAdType.DTX, markup, emptyMap(), 30L, now)
        }
        assertTrue(dtx("<ad/>").validate().isValid)
        // Empty markup makes the data invalid, as does Unknown data.
        assertFalse(dtx("").validate().isValid)
        assertFalse(AuctionData.Unknown(now).validate().isValid)
        // The 30L argument is a lifetime in seconds counted from the creation time now, so expiry
        // is now + 30 × 1000 ms.
        assertEquals(now + 30_000, dtx("<ad/>").expirationTime)
    }
}
