/*
 * Sends analytics events through a chain, so that a new event goes out only when the sender is
 * marked idle. queue() either takes the idle flag and sends at once, or stores the event in a
 * bounded queue. send() wraps the sender call in a RetryingTask. The block given to that task
 * pulls the next stored event and sends it. When the queue is empty, the block marks the sender
 * idle again. canSendDirectly starts false, so events wait in the queue until such a block runs.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

internal class QueuingEventSender(
    private val sender: EventSender,
    ioExecutor: ScheduledThreadPoolExecutor,
    private val foregroundRunnableFactory: PauseAwareRunnable.PauseAwareRunnableParams
) {

    private val executor: ScheduledExecutorService = ioExecutor
    /**
     * Starts false, so every queue() call stores its event until a send's follow-up block finds
     * the queue empty and sets it.
     */
    val canSendDirectly = AtomicBoolean(false)
    /**
     * Bounded at 10,000 waiting events.
     */
    val pendingEvents = ArrayBlockingQueue<AnalyticsEvent>(QUEUE_CAPACITY)

    fun send(event: AnalyticsEvent, immediate: Boolean) {
        val handler = ResponseCollector(event.eventType.code)

        val dispatchEvent = Runnable {
            sender.sendEvent(event, handler)
        }
        // Immediate events run the sender call as is. The others are wrapped in a
        // PauseAwareRunnable tied to the background signal.
        val dispatchTask =
            if (immediate) dispatchEvent else createTask(dispatchEvent)

        RetryingTask(dispatchTask, executor) {
            // Chains the next waiting event. Queued events are re-sent with immediate false, so
            // they always go through createTask.
            val nextEvent = pendingEvents.poll()
            if (nextEvent != null) {
                Logger.debug("[QueuingEventSender] The event ${nextEvent.eventType.code} will now be sent")
                send(nextEvent, false)
            } else {
                // The queue is empty, so this marks the sender idle and the next queue() call
                // sends directly.
                canSendDirectly.compareAndSet(false, true)
            }
        }.also { handler.addCallback(it) }.start()
    }

    /**
     * Sends [event] now when the sender is idle, else keeps it until the event being sent is done
     * (or, before the start event is acknowledged, until then).
     */
    fun queue(event: AnalyticsEvent, immediate: Boolean) {
        // The compare-and-set lets only one caller take the idle flag. Concurrent callers fall
        // through to the queue.
        if (canSendDirectly.compareAndSet(true, false)) {
            send(event, immediate)
        } else if (!pendingEvents.offer(event)) {
            Logger.warn("[QueuingEventSender] The queue is full - event ${event.eventType.code} dropped")
        }
    }

    private fun createTask(task: Runnable): PauseAwareRunnable {
        return PauseAwareRunnable(task, foregroundRunnableFactory.contextReference.backgroundSignal, executor)
    }

    private companion object {
        private const val QUEUE_CAPACITY = 10_000
    }
}
