package com.fyber.fairbid.common.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A future completed by hand ([set], [setException]) whose listeners run on the executor each
 * was added with, once it completes (at once when it already has).
 */
open class SettableFuture<T> protected constructor() : Future<T> {
    private val delegate = CompletableFuture<T>()

    /** Gets the value or the failure of a completed future. */
    fun interface Listener<T> {
        fun onComplete(result: T?, error: Throwable?)
    }

    /**
     * Only the first of set, setException and cancel takes effect; the later ones return false.
     */
    open fun set(value: T?): Boolean = delegate.complete(value)

    open fun setException(throwable: Throwable): Boolean = delegate.completeExceptionally(throwable)

    override fun get(): T = delegate.get()

    override fun get(timeout: Long, unit: TimeUnit): T = delegate.get(timeout, unit)

    /** The value if completed with one, else [default]. */
    fun getNow(default: T?): T? =
        if (delegate.isDone && !delegate.isCompletedExceptionally) delegate.getNow(default) else default

    /** The value if done with one, else [default]; does not wait. */
    fun getOrDefault(default: T): T = getNow(default) ?: default

    override fun isDone(): Boolean = delegate.isDone

    override fun isCancelled(): Boolean = delegate.isCancelled

    /**
     * Cancelling completes the future with a CancellationException, which listeners receive as the
     * error.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = delegate.cancel(mayInterruptIfRunning)

    fun addListener(listener: Listener<T>, executor: Executor): SettableFuture<T> {
        // Runs once the future completes, or at once if it already has. A failure gives the
        // listener a null value and the unwrapped cause.
        delegate.whenComplete { value, error ->
            execute(executor) { listener.onComplete(if (error == null) value else null, unwrap(error)) }
        }
        return this
    }

    fun addListener(runnable: Runnable, executor: Executor): SettableFuture<T> {
        delegate.whenComplete { _, _ -> execute(executor, runnable) }
        return this
    }

    private fun execute(executor: Executor, task: Runnable) {
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            // An executor that rejects the task, for example one that is shut down, must not lose
            // the callback, so it runs on the completing thread instead.
            task.run()
        }
    }

    /** A future with this one's outcome, or failed with a [TimeoutException] after [timeout]. */
    fun withTimeout(scheduledExecutorService: ScheduledExecutorService, timeout: Long, timeUnit: TimeUnit): SettableFuture<T> {
        val result = create<T>()
        // Whichever comes first wins, the timer's TimeoutException or this future's outcome, and
        // the other is ignored. This future itself is not cancelled on timeout.
        val timer = scheduledExecutorService.schedule({
            result.setException(TimeoutException("Timed out after $timeout $timeUnit"))
        }, timeout, timeUnit)
        // Runs on the scheduler and cancels the timer once this future completes, so no timeout
        // task is left pending.
        addListener({ value, error ->
            timer.cancel(false)
            if (error != null) result.setException(error) else result.set(value)
        }, scheduledExecutorService)
        return result
    }

    /** Completes [other] with this future's outcome, on [executor]. */
    fun forwardTo(other: SettableFuture<T>, executor: Executor): SettableFuture<T> =
        addListener({ value, error -> if (error != null) other.setException(error) else other.set(value) }, executor)

    fun addCompletionListener(executor: Executor, listener: (T?, Throwable?) -> Unit): SettableFuture<T> =
        addListener(Listener { value, error -> listener(value, error) }, executor)

    companion object {
        @JvmStatic
        fun <T> create(): SettableFuture<T> = SettableFuture()

        // CompletableFuture wraps failures in CompletionException or ExecutionException, so
        // listeners get the original cause. A wrapper without a cause is passed on as it is.
        internal fun unwrap(error: Throwable?): Throwable? =
            if ((error is CompletionException || error is ExecutionException) && error.cause != null) error.cause else error
    }
}

/** The value if this future completed with one, else [default]. */
fun <T> SettableFuture<T>.valueOrDefault(default: T): T = getNow(default) ?: default
