/*
 * Wraps auction data so that it is cleared once its expiration time passes, and tells registered
 * listeners whether the wait ended by expiring or by being cancelled. The constructor builds a
 * future that times out after the time left, then attaches a completion handler on the executor
 * that clears the data, logs, and notifies the queued listeners. addListener either queues a
 * listener or, if the future has already finished, calls it at once based on how it finished. Both
 * paths guard the shared listener list with the same instance lock.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ExpirableObjectWrapper(
    expirable: AuctionData,
    private val clockHelper: Utils.ClockHelper,
    executorService: ScheduledExecutorService
) {

    private val expirable: Expirable = expirable

    val listeners = mutableListOf<ExpirationListener>()

    val expirationFuture: SettableFuture<Void>

    init {
        val expirationTime: Long = expirable.expirationTime
        // The timeout is the time left until expiration, e.g. an expirationTime of 10_000 with a
        // current time of 7_000 gives a 3_000 ms wait.
        val listener = SettableFuture.create<Void>().withTimeout(
            scheduledExecutorService = executorService,
            timeout = expirationTime - clockHelper.getCurrentTimeMillis(),
            timeUnit = TimeUnit.MILLISECONDS,
        )

        listener.addCompletionListener(executorService) { _: Void?, throwable: Throwable? ->
            val isExpired = throwable.isTimedOut()
            if (isExpired) {
                expirable.clear()
                Logger.debug(
                    "ExpirableObjectWrapper - AuctionData - Expiration reached - started at " +
                            "${DebugTreeFormatter.formatTimestamp(expirable.startTime)} " +
                            "for ${DebugTreeFormatter.formatTimestamp(expirable.duration)}"
                )
            } else {
                // The remaining time is measured only for the log message.
                val expirationRemainingTime = expirable.expirationTime - clockHelper.getCurrentTimeMillis()
                expirable.clear()
                Logger.debug(
                    "ExpirableObjectWrapper - AuctionData - Canceling the expiration - started at " +
                            "${DebugTreeFormatter.formatTimestamp(expirable.startTime)} " +
                            "for ${DebugTreeFormatter.formatTimestamp(expirable.duration)}, remaining time " +
                            "${DebugTreeFormatter.formatTimestamp(expirationRemainingTime)} "
                )
            }
            // The snapshot is taken and the list emptied under the same lock that addListener
            // holds, so each queued listener is notified once and the callbacks run without
            // holding the lock.
            synchronized(this) { listeners.toList().also { listeners.clear() } }.forEach {
                if (isExpired)
                    it.onExpired()
                else
                    it.onCancelled()
            }
        }
        expirationFuture = listener
    }

    // add listener: when it finishes, it gets removed automatically from the listeners
    @Synchronized
    fun addListener(listener: ExpirationListener) {
        // Once the future is done, a late listener is answered immediately instead of being
        // queued.
        if (expirationFuture.isDone) {
            runCatching {
                // A normal completion reports onCancelled whatever value get() returns.
                if (expirationFuture.get() != null) listener.onCancelled() else listener.onCancelled()
            }.exceptionOrNull()?.let {
                // When get() throws, a timeout maps to onExpired and any other exception to
                // onCancelled.
                if (it.isTimedOut()) {
                    listener.onExpired()
                } else {
                    listener.onCancelled()
                }
            }
        } else {
            listeners.add(listener)
        }
    }

    /**
     * Each registered listener receives exactly one of these two callbacks, either from the
     * completion handler or directly from addListener.
     */
    interface ExpirationListener {
        fun onExpired()
        fun onCancelled()
    }
}
