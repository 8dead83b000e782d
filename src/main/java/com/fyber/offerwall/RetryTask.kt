package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs [task] now ([start]) and again, after the delays of its [backoff], each time
 * [scheduleRetry] is called, until the delays run out or it is [cancelled].
 */
open class RetryTask(
    private val task: Runnable,
    @JvmField val backoff: Schedule,
    private val executorService: ScheduledExecutorService
) : Runnable {
    /** The delays between runs. */
    interface Schedule {
        /** The next delay in milliseconds, or null when no retry is left. */
        fun nextDelayMillis(): Long?
        fun reset()
    }

    /** A fixed list of delays. */
    class DelaySchedule(private val delays: LongArray, private val unit: TimeUnit) : Schedule {
        private var index = 0

        @Synchronized
        override fun nextDelayMillis(): Long? = delays.getOrNull(index)?.let { index++; unit.toMillis(it) }

        @Synchronized
        override fun reset() {
            index = 0
        }
    }

    /** Delays that start at [delay] and double each time, up to [MAX_DOUBLINGS] times. */
    class BackoffConfig(private val delay: Int, private val unit: TimeUnit) : Schedule {
        private var attempt = 0

        @Synchronized
        override fun nextDelayMillis(): Long = unit.toMillis(delay.toLong()) shl minOf(attempt++, MAX_DOUBLINGS)

        @Synchronized
        override fun reset() {
            attempt = 0
        }

        private companion object {
            const val MAX_DOUBLINGS = 5
        }
    }

    @Volatile
    @JvmField
    var cancelled = false

    @Volatile
    @JvmField
    var isPaused = false

    @Volatile
    @JvmField
    var shouldReset = false

    @Volatile
    @JvmField
    var retryFuture: ScheduledFuture<*>? = null

    override fun run() {
        // A cancelled task skips its run even when it was already scheduled.
        if (!cancelled) task.run()
    }

    /** Runs the task now, on the executor. */
    fun start() {
        retryFuture = executorService.schedule(this, 0, TimeUnit.MILLISECONDS)
    }

    /** Runs the task now instead of waiting for the pending retry. */
    fun retry() {
        // Passing false lets a run already in progress finish.
        retryFuture?.cancel(false)
        start()
    }

    /** Runs the task again after the next delay, if one is left. */
    fun scheduleRetry() {
        // When paused or cancelled, no delay is taken from the schedule.
        if (cancelled || isPaused) return
        val delay = backoff.nextDelayMillis()
        if (delay == null) {
            Logger.debug("RetryTask - no retries left")
            return
        }
        retryFuture = executorService.schedule(this, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Only the schedule is reset. The flags and any pending future are left as they are.
     */
    open fun reset() {
        backoff.reset()
    }
}
