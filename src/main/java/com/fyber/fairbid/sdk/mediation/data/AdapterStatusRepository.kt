package com.fyber.fairbid.sdk.mediation.data

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.offerwall.NetworkAdapterStatus
import java.util.concurrent.ConcurrentHashMap

/** Each adapter's integration status, by marketing name; [ready] once all are known. */
class AdapterStatusRepository {
    val ready: SettableFuture<Boolean> = SettableFuture.create()

    private val statuses = ConcurrentHashMap<String, NetworkAdapterStatus>()

    fun forName(name: String): NetworkAdapterStatus? = statuses[name]

    /** Keeps the statuses and marks the repository ready. */
    fun setStatuses(all: Collection<NetworkAdapterStatus>) {
        all.forEach { statuses[it.name] = it }
        ready.set(true)
    }
}
