/*
 * Serves a local HTTP endpoint that records each request's header id and body event id, and points
 * the SDK's event endpoint at it. Events go through AdRequestSink into a QueuingEventSender and
 * wait in its pending queue. Sending the head of that queue directly releases the rest one request
 * at a time. MEDIATION_START is disabled in the configuration and never reaches the server.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.ContextReference
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QueuingEventSenderTest {
    @Test
    fun eventsWaitForTheReleaseThenGoOneByOneUnlessDisabled() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/event") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // Only the first element of the events array is read, so each request is expected to
            // carry one event.
            val id = body.getJSONArray("events").getJSONObject(0).getInt("event_id")
            received.add(exchange.requestHeaders.getFirst("X-FairBid-EventId") + "/" + id)
            // A 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // The sender takes its endpoint from this property, and finally clears it so later tests
        // do not post here.
        System.setProperty("fairbid.events.endpoint", "http://127.0.0.1:${server.address.port}/event")
        try {
            val pool = ScheduledThreadPoolExecutor(2)
            val queue = QueuingEventSender(EventSender(ExecutorHolder(pool)), pool,
                PauseAwareRunnable.PauseAwareRunnableParams(ContextReference(), pool))
            // Mapping MEDIATION_START's code to false disables that event type, so the sink drops
            // it.
            val config = EventsConfiguration().apply { put(EventType.MEDIATION_START.code.toString(), false) }
            val sink = AdRequestSink(queue, config)
            val event = { type: EventType -> AnalyticsEvent(type, System.currentTimeMillis(), emptyMap()) }

            sink.dispatch(event(EventType.ADAPTER_START_SUCCESS), false)
            sink.dispatch(event(EventType.MEDIATION_START), false)
            sink.dispatch(event(EventType.ADAPTER_START_FAILURE), false)
            // nothing is sent before the start event releases the queue
            assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS))

            // The two expected entries have matching header and body ids, and the final poll
            // checks that no third request follows.
            queue.send(queue.pendingEvents.poll()!!, false)
            val sent = listOf(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS))
            assertEquals(listOf("2101/2101", "2102/2102"), sent)
            assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            server.stop(0)
            System.clearProperty("fairbid.events.endpoint")
        }
    }
}
