package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.common.concurrency.SettableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** A stream of events; each listener gets every event on its own executor. */
class EventStream<T> {
    fun interface EventListener<T> {
        fun onEvent(event: T)
    }

    private class Entry<T>(val listener: EventListener<T>, val executor: Executor)

    private val listeners = CopyOnWriteArrayList<Entry<T>>()

    /** Completed with the first event sent. */
    val firstEventFuture: SettableFuture<T> = SettableFuture.create()

    fun addListener(listener: EventListener<T>, executor: Executor) {
        listeners.add(Entry(listener, executor))
    }

    fun removeListener(listener: EventListener<T>) {
        // Matches by identity and removes every registration of this listener.
        listeners.removeAll { it.listener === listener }
    }

    fun sendEvent(event: T) {
        // Only the first event completes firstEventFuture; later sets are ignored.
        firstEventFuture.set(event)
        // Iterates a snapshot, so a listener added while an event is being sent misses that event.
        for (entry in listeners) entry.executor.execute { entry.listener.onEvent(event) }
    }
}
