package com.fyber.fairbid.common.concurrency

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's shared background pool. */
object ExecutorPool {
    private val count = AtomicInteger()

    /** Gets what a task of the pool throws (the SDK's start reports it as a crash). */
    @Volatile
    @JvmStatic
    var uncaughtExceptionHandler: ((Throwable) -> Unit)? = null

    /**
     * Created on first use, with four core threads named "FairBid-1", "FairBid-2" and so on. They
     * are daemons, so they never keep the JVM alive.
     */
    private val pool: ScheduledThreadPoolExecutor by lazy {
        object : ScheduledThreadPoolExecutor(4, ThreadFactory { r ->
            Thread(r, "FairBid-" + count.incrementAndGet()).apply { isDaemon = true }
        }) {
            // the pool's tasks are futures, which keep what their runnable threw
            override fun afterExecute(r: Runnable, t: Throwable?) {
                super.afterExecute(r, t)
                // A task given by submit or schedule runs inside a future that keeps what it
                // throws, so t is null and the error is read back from the future. The isDone
                // check keeps a periodic task, which is not done between runs, from blocking here.
                // Cancelled futures are skipped because get would throw.
                val error = t ?: (r as? Future<*>)?.takeIf { it.isDone && !it.isCancelled }?.let {
                    try {
                        it.get()
                        null
                    } catch (e: ExecutionException) {
                        e.cause
                    }
                }
                if (error != null) uncaughtExceptionHandler?.invoke(error)
            }
        }
    }

    @JvmStatic
    fun getInstance(): ScheduledThreadPoolExecutor = pool
}
