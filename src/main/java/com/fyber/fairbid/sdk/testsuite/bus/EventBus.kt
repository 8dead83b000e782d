package com.fyber.fairbid.sdk.testsuite.bus

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The test suite's message bus: senders post messages (by their `what` id) on [eventBusMainThread]
 * and each receiver registered for that id handles them on the main thread.
 */
object EventBus {
    /**
     * Copy-on-write lists let a receiver unregister itself while a dispatch is iterating its list.
     */
    private val receivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<Handler.Callback>>()

    @JvmField
    val eventBusMainThread: Handler = Handler(Looper.getMainLooper()) { message -> dispatch(message) }

    @JvmStatic
    fun hasReceivers(what: Int): Boolean = receivers[what]?.isNotEmpty() == true

    @JvmStatic
    fun registerReceiver(what: Int, receiver: Handler.Callback) {
        // addIfAbsent: registering the same receiver twice still delivers each message to it once.
        receivers.getOrPut(what) { CopyOnWriteArrayList() }.addIfAbsent(receiver)
    }

    @JvmStatic
    fun unregisterReceiver(what: Int, receiver: Handler.Callback) {
        receivers[what]?.remove(receiver)
    }

    private fun dispatch(message: Message): Boolean {
        var handled = false
        // handleMessage comes first in the expression, so every receiver runs even after one
        // returns true. The message is handled if any receiver returned true.
        receivers[message.what]?.forEach { handled = it.handleMessage(message) || handled }
        return handled
    }
}
