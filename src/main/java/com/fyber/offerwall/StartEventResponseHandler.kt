package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

/**
 * The `ResponseHandler` that should be used with the start event requests. It tells the SDK
 * whether the current request was successful or not and handles success/error callbacks.
 */
internal class StartEventResponseHandler(
    val dataHolder: SessionData,
    val queuingEventSender: QueuingEventSender,
    val installMetricsManager: InstallMetricsManager
) :
    ResponseHandler<Any>() {
    /**
     * Returns true only when the response holds an init_timestamp; a missing body, or -1, counts
     * as failure.
     */
    override fun isSuccessful(statusCode: Int, data: Any?): Boolean {
        val jsonObject = data as JSONObject?
        Logger.debug("StartEventResponseHandler - Event 2000 reported successfully - Status code: $statusCode")
        if (jsonObject != null) {
            // Since this response has already been processed, we can use the bare JSON
            val timeStamp = jsonObject.optLong("init_timestamp", -1).takeIf { it != -1L }
            if (timeStamp != null) {
                Logger.debug("[StartEventResponseHandler] - The start event got a valid timestamp from the server -> $timeStamp")
                dataHolder.initTimestamp = timeStamp
                // only the first start timestamps that are still unset get stored
                val storage = installMetricsManager.storage
                // -1 means never stored, so the first successful start keeps its timestamp and
                // later starts never overwrite it.
                if (storage.preferences.getLong("first_app_version_start_timestamp", -1L) == -1L) {
                    storage.saveFirstAppVersionStartTimestamp(timeStamp)
                }
                if (storage.preferences.getLong("first_sdk_start_timestamp", -1L) == -1L) {
                    storage.saveFirstSdkStartTimestamp(timeStamp)
                }
                if (storage.preferences.getLong("first_sdk_version_start_timestamp", -1L) == -1L) {
                    storage.saveFirstSdkVersionStartTimestamp(timeStamp)
                }
                // Only one queued event is sent here; it is sent with canSendDirectly still
                // untouched.
                val pendingEvent = queuingEventSender.pendingEvents.poll()
                if (pendingEvent != null) {
                    Logger.debug("[QueuingEventSender] The event ${pendingEvent.eventType.code} will now be sent")
                    queuingEventSender.send(pendingEvent, false)
                    return true
                }
                // Direct sending is switched on only when the queue was already empty at this
                // point.
                queuingEventSender.canSendDirectly.compareAndSet(false, true)
                return true
            }
        }
        Logger.debug("[StartEventResponseHandler] - The start event didn't get a valid timestamp from the server -> \n${jsonObject?.toString(2)}")
        // Int.MIN_VALUE (no status code) is reported as the start failure together with the
        // missing-key message.
        SdkRegistry.analyticsReporter.reportSdkStartFail(Int.MIN_VALUE, "Missing \"init_timestamp\" key on the response")
        return false
    }

    override fun process(statusCode: Int, timeStamp: String?, inputStream: InputStream): Any? {
        // An empty server body is parsed as "{}"
        val str = StreamUtils.readToString(inputStream).takeIf { it.isNotEmpty() } ?: "{}"
        return JSONObject(str)
    }

    override fun handleFailure(statusCode: Int, data: Any?, message: String?) {
        val jsonObject = data as JSONObject?
        SdkRegistry.analyticsReporter.reportSdkStartFail(statusCode, message)
        var formattedMessage = "[StartEventResponseHandler] Error (status code: $statusCode) while sending event 2000:\nError message: $message"
        try {
            // toString(2) can throw JSONException; the message is still logged, just without the
            // server body.
            formattedMessage += "\nError feedback from server:\n${jsonObject?.toString(2)}"
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.error(formattedMessage)
    }

}
