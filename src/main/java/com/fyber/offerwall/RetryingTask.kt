/*
 * Runs a task through the retry base class with growing delays and also serves as the response
 * handler's retry listener. A reported failure schedules the next retry, and a reported success
 * runs the given callback.
 */
package com.fyber.offerwall

import com.fyber.offerwall.ResponseHandler.RetryListener
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class RetryingTask(task: Runnable, executorService: ScheduledExecutorService, val success: () -> Unit) :
    RetryTask(task, RetryTask.DelaySchedule(retryDelaysSeconds, TimeUnit.SECONDS), executorService), RetryListener {

    companion object {
        // delays between retries, in seconds
        val retryDelaysSeconds = longArrayOf(10L, 20L, 40L, 80L, 160L, 300L)
    }

    override fun onFailure() {
        scheduleRetry()
    }

    override fun onSuccess() {
        success()
    }
}
