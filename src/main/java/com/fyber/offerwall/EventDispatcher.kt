package com.fyber.offerwall

/** Where analytics events go to be sent ([AdRequestSink]). */
interface EventDispatcher {
    /**
     * A true sendImmediately asks for the event to be sent without waiting.
     */
    fun dispatch(event: AnalyticsEvent, sendImmediately: Boolean)
}
