package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

internal class QueuingEventSender(
    private val sender: EventSender,
    ioExecutor: ScheduledThreadPoolExecutor,
    private val foregroundRunnableFactory: ForegroundRunnable.Factory
) {

    private val executor: ScheduledExecutorService = ioExecutor
    private val idle = AtomicBoolean(false)
    /**
     * Bounded at QUEUE_CAPACITY (10,000) events, so pending analytics cannot grow without limit.
     */
    private val queue = ArrayBlockingQueue<AnalyticsEvent>(QUEUE_CAPACITY)

    fun send(event: AnalyticsEvent, immediate: Boolean) {
        val handler = ResponseHandler(event.type.id)

        val dispatchEvent = Runnable {
            sender.send(event, handler)
        }
        // Immediate events run the raw runnable. Others are wrapped by the foreground factory, so
        // their dispatch is tied to the foreground runnable scheduled on the same executor.
        val dispatchTask =
            if (immediate) dispatchEvent else createTask(dispatchEvent)

        // The completion callback chains sending: each finished event pulls the next queued one
        // and sends it non-immediately. The queue drains one event at a time, never in parallel.
        RetryingTask(dispatchTask, executor) {
            val nextEvent = queue.poll()
            if (nextEvent != null) {
                Logger.debug("[QueuingEventSender] The event ${nextEvent.type.id} will now be sent")
                send(nextEvent, false)
            } else {
                // When the queue is empty, the sender is flagged idle. compareAndSet only flips
                // false to true, so a repeat does nothing.
                idle.compareAndSet(false, true)
            }
        }.also { handler.addCallback(it) }.start()
    }

    private fun createTask(task: Runnable): ForegroundRunnable {
        return foregroundRunnableFactory.create(task, executor)
    }

    private companion object {
        private const val QUEUE_CAPACITY = 10_000
    }
}
