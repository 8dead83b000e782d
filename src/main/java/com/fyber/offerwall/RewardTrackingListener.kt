/*
 * Handles the outcome of a rewarded ad's completion future. On a true result it may POST a JSON
 * body to the reward URL, then always dispatches an AD_COMPLETION analytics event through the
 * tracker's event reporter. The body carries non-empty custom parameters from the show options, a
 * timestamp in seconds and a SHA512 hash value. The POST is triggered on the tracker's executor.
 */
package com.fyber.offerwall

import android.text.TextUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal class RewardTrackingListener(
    private val tracker: TrackingEventReporter,
    future: SettableFuture<Boolean>,
    private val baseUrl: String?,
    private val placementShow: ShowRequest
) : FutureUtils.Listener<Boolean>(future) {

    override fun onComplete(result: Boolean?, error: Exception?) {
        // A false or null result sends neither the POST nor the event; only the error is logged.
        if (result == true) {
            // A null or empty baseUrl skips only the POST. The AD_COMPLETION event below is still
            // dispatched.
            if (!TextUtils.isEmpty(baseUrl)) {
                val showOptions = placementShow.showOptions
                val userInfoJson = UserInfoJson()
                if (showOptions != null) {
                    try {
                        val customParameters: Map<String, String>? = showOptions.customParameters
                        // Parameters are nested as a JSON object only when the map is non-empty. A
                        // JSONException leaves them out without stopping the request.
                        if (customParameters != null && !customParameters.isEmpty()) {
                            val customParametersJson = JSONObject(customParameters)
                            userInfoJson.userJson.put("custom_parameters", customParametersJson)
                        }
                    } catch (ignore: JSONException) {
                    }
                }

                try {
                    val currentDate = Date()
                    // Seconds rather than milliseconds: 5999 ms becomes 5.
                    userInfoJson.userJson.put("timestamp", currentDate.time / 1000)
                    val dateString = UserInfoJson.dateFormat.format(currentDate)
                    // request signature built from the URL and the current date
                    val hashedValue = Utils.generateDigestForString(
                        String.format(
                            Locale.ENGLISH, "%s%s<HASH_SALT>", baseUrl, dateString
                        ), "SHA512"
                    )
                    // A JSONException from either put is swallowed, so the POST can go out without
                    // timestamp or hash_value.
                    userInfoJson.userJson.put("hash_value", hashedValue)
                } catch (ignore: JSONException) {
                }

                // The POST runs on the tracker's executor, and its response is not read here.
                HttpClient.createHttpConnectionBuilder(baseUrl)
                    .withPostBodyProvider(JsonPostBodyProvider(userInfoJson.userJson))
                    .build()
                    .trigger(tracker.executor)
            }

            // The result is milliseconds from the successful show to completion.
            val completionLatency =
                System.currentTimeMillis() - placementShow.showSuccessTimestamp
            // Built the same way as the tracker's close and click events: auto-request flag,
            // placement result, network info and latency.
            val event = tracker.eventReporter.applyAutoRequestFlag(
                tracker.eventReporter.eventFactory.create(EventType.AD_COMPLETION),
                placementShow.adType,
                placementShow.adId
            )
            tracker.eventReporter.applyResultToEvent(event, placementShow.placementRequestResult)
            event.instanceParams = tracker.eventReporter.buildNetworkInfo(placementShow.placementRequestResult.networkResult?.networkModel)
            // Example: showSuccessTimestamp 10000 and a current time of 42000 give latency 32000.
            event.params["latency"] = completionLatency
            AdRequestDispatcher.dispatchRequest(
                tracker.eventReporter.blockingEventSender,
                event,
                "event",
                event,
                false
            )
        } else {
            Logger.debug("TrackingEventReporter - Completion callback not successful - $error")
        }
    }
}
