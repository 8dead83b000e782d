package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Helpers over [SettableFuture]s. */
object FutureUtils {
    /** A listener of one future, given its value or its failure as an [Exception]. */
    abstract class Listener<T>(val future: SettableFuture<T>?) : SettableFuture.Listener<T> {
        abstract fun onComplete(result: T?, error: Exception?)

        /**
         * A Throwable that is not an Exception, such as an Error, is wrapped in
         * ExecutionException, so subclasses only ever see Exceptions.
         */
        final override fun onComplete(result: T?, error: Throwable?) {
            onComplete(result, error?.let { it as? Exception ?: ExecutionException(it) })
        }
    }

    @JvmStatic
    fun <T> withTimeout(future: SettableFuture<T>, executor: ScheduledExecutorService, timeout: Long, unit: TimeUnit): SettableFuture<T> =
        future.withTimeout(executor, timeout, unit)

    /** Done once every future in [futures] is done (whatever their outcome). */
    @JvmStatic
    fun awaitAll(futures: List<SettableFuture<*>>, executor: Executor): SettableFuture<Boolean> {
        val all = SettableFuture.create<Boolean>()
        // An empty list completes at once, since no listener would ever count down to zero.
        if (futures.isEmpty()) {
            all.set(true)
            return all
        }
        val left = AtomicInteger(futures.size)
        // Each completion, success or failure, counts down once. The last one sets true. The
        // result never fails.
        futures.forEach { f -> f.addListener(Runnable { if (left.decrementAndGet() == 0) all.set(true) }, executor) }
        return all
    }

    @JvmStatic
    fun isTimeoutException(t: Throwable?): Boolean = t.isTimedOut()

    /** Completes [target] as [source] completes. */
    @JvmStatic
    fun <T> forward(source: SettableFuture<T>, target: SettableFuture<T>, executor: Executor) {
        // A failure of source fails target. Otherwise target gets source's value.
        source.addListener({ value, error -> if (error != null) target.setException(error) else target.set(value) }, executor)
    }

    /** The value of [future], or [default] if it failed. Waits for it. */
    @JvmStatic
    fun <T> guaranteedGet(future: SettableFuture<T>, default: T): T =
        try {
            // Blocks the calling thread until the future is done. A null value also gives default.
            future.get() ?: default
        } catch (e: Exception) {
            default
        }

    /** The value of [future] if it is done with one, else [default]. */
    @JvmStatic
    fun <T> getOrDefault(future: SettableFuture<T>, default: T): T =
        if (future.isDone) guaranteedGet(future, default) else default

    /** Completes [target] with [value] once [source] is done. */
    @JvmStatic
    fun <V, T> linkHandlerToCompleter(value: V, source: SettableFuture<T>, executor: Executor) where V : SettableFuture<T> {
        forward(source, value, executor)
    }
}

/** Whether this failure is (or wraps) a timeout. */
fun Throwable?.isTimedOut(): Boolean =
    this is java.util.concurrent.TimeoutException || this?.cause is java.util.concurrent.TimeoutException
