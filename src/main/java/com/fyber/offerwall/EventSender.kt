/*
 * Posts analytics events as JSON over HTTP. sendEvent turns the event's map into a JSON object and
 * adds an X-FairBid-EventId header carrying the event type code. It then passes both to
 * sendPayload. sendPayload wraps the single event in an "events" array and triggers the request on
 * the executor held by payloadSender; responseHandler receives the response.
 */
package com.fyber.offerwall

import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.internal.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EventSender(
    private val payloadSender: ExecutorHolder) {

    fun <T> sendEvent(event: AnalyticsEvent, responseHandler: ResponseHandler<T>) {
        try {
            AdapterStatusReporter.toJson(event.toMap()).let { eventDataJSON ->
                mapOf("X-FairBid-EventId" to event.eventType.code.toString())
                    .let { headers ->
                        sendPayload(eventDataJSON, responseHandler, headers)
                    }
            }
        } catch (e: JSONException) {
            // A conversion failure is only logged, and no request is sent for that event.
            Logger.warn("Sending event ${event.eventType.code} failed on attaching data: ${e.message}")
        }

    }

    fun <T> sendPayload(eventDataJSON: JSONObject,
        responseHandler: ResponseHandler<T>,
        headers: Map<String, String>) {

        val body = JSONObject()
        // Each call sends a one-element array, so one request carries exactly one event.
        val data = JSONArray().apply { put(eventDataJSON) }
        try {
            body.put("events", data)
        } catch (e: JSONException) {
            Logger.warn("Sending events failed: ${e.message}")
        }

        // A non-empty fairbid.events.endpoint system property replaces the built-in endpoint; a
        // missing or empty one keeps the default.
        HttpClient.createHttpConnectionBuilder(System.getProperty("fairbid.events.endpoint")?.takeIf { it.isNotEmpty() } ?: "https://events.example/event")
            .withPostBodyProvider(JsonPostBodyProvider(body))
            .withHeaders(headers)
            .withResponseHandler(responseHandler)
            .build()
            .trigger(payloadSender.executor)
    }

}
