/*
 * Gates analytics events on remote configuration: dispatch forwards to send, which queues the
 * event with its immediate flag unless sending is disabled.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger

internal class AdRequestSink(
    private val queuingEventSender: QueuingEventSender,
    private val analyticsEventConfiguration: EventsConfiguration
) : EventDispatcher {

    override fun dispatch(event: AnalyticsEvent, sendImmediately: Boolean) = send(event, sendImmediately)


    fun send(
        event: AnalyticsEvent,
        sendImmediately: Boolean
    ) {
        // The numeric event code doubles as a configuration key in string form, so code 42 reads
        // key "42", with true passed as the fallback.
        val eventNumber = event.eventType.code

        // Sending can be switched off globally or per event id by the remote configuration
        if (analyticsEventConfiguration.get("enabled", true) == false
            || analyticsEventConfiguration.get(eventNumber.toString(), true) == false
        ) {
            Logger.debug(
                "Event %d is not being sent - disabled by remote configuration.",
                eventNumber
            )
            return
        }
        queuingEventSender.queue(event, sendImmediately)
    }

}
