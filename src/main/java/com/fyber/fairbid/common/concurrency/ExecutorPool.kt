package com.fyber.fairbid.common.concurrency

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's shared background pool. */
object ExecutorPool {
    private val count = AtomicInteger()

    private val pool: ScheduledThreadPoolExecutor by lazy {
        ScheduledThreadPoolExecutor(4, ThreadFactory { r ->
            Thread(r, "FairBid-" + count.incrementAndGet()).apply { isDaemon = true }
        })
    }

    @JvmStatic
    fun getInstance(): ScheduledThreadPoolExecutor = pool
}
