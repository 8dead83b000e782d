package com.fyber.offerwall

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [RetryTask] whose run can only be triggered once through [runOnce] until [reset] is called.
 */
internal class ArmedRetryTask(
    task: Runnable,
    retrySchedule: RetryTask.Schedule,
    executorService: ScheduledExecutorService
) : RetryTask(task, retrySchedule, executorService) {
    /**
     * Starts armed, so the first runOnce after construction runs the task.
     */
    private val armed = AtomicBoolean(true)

    /**
     * Plain run is disabled so the task can only be started through runOnce.
     */
    override fun run() {
        // No-op
    }

    override fun reset() {
        super.reset()
        armed.set(true)
    }

    fun runOnce() {
        // Only the first call after construction or reset runs the task
        if (armed.compareAndSet(true, false)) {
            super.run()
        }
    }
}
