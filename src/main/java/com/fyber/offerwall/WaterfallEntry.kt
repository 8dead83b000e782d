package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/**
 * One network model of a waterfall, with its adapter (null when the network is not in the pool)
 * and the latest result of its fetch. [onFetched] is told of each change of result.
 */
class WaterfallEntry(
    val adapter: NetworkAdapter?,
    val networkModel: NetworkModel,
    fetchResult: FetchResult,
    private val fetchResultFactory: FetchResult.Factory
) {
    /**
     * Called with the old and the new result after each accepted update, outside the lock. By
     * default it does nothing.
     */
    var onFetched: (prev: FetchResult, result: FetchResult) -> Unit = { _, _ -> }
    var fetchHandle: FetchHandle? = null
    var timedOut = false

    /**
     * Volatile, so cancel and toString read the latest result without taking the lock.
     */
    @Volatile
    var fetchResult: FetchResult = fetchResult
        private set

    /**
     * Takes [result] as this entry's result unless it is the current one or the entry already has a
     * fill. Returns whether the result changed.
     */
    fun update(result: FetchResult): Boolean {
        val prev: FetchResult
        synchronized(this) {
            prev = fetchResult
            // A fill is final: once the result is a success, every later result is refused.
            if (prev === result || prev.isSuccess) return false
            fetchResult = result
        }
        // onFetched runs after the lock is released, so listener work does not hold up other
        // updates.
        onFetched(prev, result)
        return true
    }

    /**
     * Stops an entry that has not finished: one never requested is SKIPPED, one in flight is
     * TIMEOUT when [timedOut] is set, else CANCELED. A finished entry is left as it is.
     */
    fun cancel(reason: String) {
        val handle = fetchHandle
        val failureType = when {
            // With no handle, only an entry still NOT_YET_REQUESTED becomes SKIPPED. Any other
            // result is kept.
            handle == null ->
                if (fetchResult.fetchFailure?.errorType == RequestFailure.NOT_YET_REQUESTED) RequestFailure.SKIPPED else return
            // A finished fetch keeps its own result.
            handle.future.isDone -> return
            timedOut -> RequestFailure.TIMEOUT
            else -> RequestFailure.CANCELED
        }
        // update refuses this failure if the entry already has a fill.
        update(fetchResultFactory.createFailure(FetchFailure(failureType, reason)))
    }

    override fun toString(): String =
        "+-- ${networkModel.name} [${networkModel.instanceId}] - ${if (fetchResult.isSuccess) "Fill" else fetchResult.fetchFailure.toString()}"
}
