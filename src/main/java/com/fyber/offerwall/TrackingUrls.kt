package com.fyber.offerwall

/** The tracking URLs of an auction answer, hit on impression, click and completion (reward). */
class TrackingUrls(val impressionUrl: String?, val clickUrl: String?, val rewardUrl: String?) {
    companion object {
        @JvmField
        val NO_TRACKING = TrackingUrls(null, null, null)
    }
}
