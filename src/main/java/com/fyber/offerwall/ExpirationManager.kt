/*
 * Keeps one expiration timer per auction result in a concurrent map. A timer is created on the
 * first request for a result with a positive time to live, and is given a callback that refers
 * back to this manager.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Handles the expiration of expirable ad contents
 * received by the SDK
 */
internal class ExpirationManager(
    private val executor: ScheduledThreadPoolExecutor,
    private val clockHelper: Utils.ClockHelper
) {

    fun getOrCreateTimer(expirable: AuctionData): ExpirableObjectWrapper? {
        var timer = timers[expirable]
        if (timer == null) {
            // A time to live of zero or less creates and stores nothing and returns null, so a
            // later call checks again.
            expirable.getTimeToLive().takeIf { it > 0 }?.let {
                timer = ExpirableObjectWrapper(
                    expirable,
                    clockHelper,
                    executor
                ).also { wrapper ->
                    timers[expirable] = wrapper

                    wrapper.addListener(ExpirationCallback(this, expirable))
                }
            }
        }
        return timer
    }

    val timers = ConcurrentHashMap<AuctionData, ExpirableObjectWrapper>()

}
