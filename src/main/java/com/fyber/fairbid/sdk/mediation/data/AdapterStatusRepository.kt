package com.fyber.fairbid.sdk.mediation.data

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.offerwall.MediationAnalysis
import com.fyber.offerwall.NetworkAdapterStatus
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/** Each adapter's integration status, by marketing name; [ready] once all are known. */
class AdapterStatusRepository {
    val ready: SettableFuture<Boolean> = SettableFuture.create()

    private val statuses = ConcurrentHashMap<String, NetworkAdapterStatus>()

    fun forName(name: String?): NetworkAdapterStatus? = name?.let { statuses[it] }

    /** Keeps the statuses and marks the repository ready. */
    fun setStatuses(all: Collection<NetworkAdapterStatus>) {
        // A later status with the same name replaces the earlier one.
        all.forEach { statuses[it.name] = it }
        // ready is set only after the map is filled, so its listeners see every status.
        ready.set(true)
    }

    /** The statuses as the test suite analyses them (null until they are known). */
    val mediationAnalysis: MediationAnalysis?
        get() = if (ready.isDone) MediationAnalysis(LinkedList(statuses.values.sortedBy { it.name })) else null

    /** Sends the statuses (test-suite bus code 1) once every adapter's start has its outcome. */
    fun publishCurrentState() {
        // Listeners run on whichever thread completes the future.
        val direct = Executor { it.run() }
        ready.addListener(Runnable {
            val all = statuses.values.sortedBy { it.name }
            // Counts down once per adapter start, and the message goes out when the last one
            // finishes.
            val pending = AtomicInteger(all.size)
            val send = Runnable { EventBus.eventBusMainThread.run { sendMessage(obtainMessage(1, all)) } }
            // With no adapters, no start listener would ever fire, so the empty list is sent at
            // once.
            if (all.isEmpty()) send.run()
            all.forEach { it.adapterStarted.addListener(Runnable { if (pending.decrementAndGet() == 0) send.run() }, direct) }
        }, direct)
    }
}
