package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture

/** On the first click of a shown ad, hits its click tracking URL and reports the click. */
internal class ClickTrackingListener(
    private val tracker: TrackingEventReporter,
    future: SettableFuture<Boolean>,
    private val clickUrl: String?,
    private val showRequest: ShowRequest
) : FutureUtils.Listener<Boolean>(future) {
    /**
     * Runs when the future completes; error is ignored and result, which may be null, goes to the
     * tracker as is.
     */
    override fun onComplete(result: Boolean?, error: Exception?) {
        tracker.trackClick(clickUrl, showRequest, result)
    }
}
