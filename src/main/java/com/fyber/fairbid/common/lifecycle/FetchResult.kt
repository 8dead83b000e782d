/*
 * Records the outcome of one fetch with a timestamp; a null failure means success, and the Factory
 * stamps each result with its clock's current time.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.internal.Utils

/** The outcome of one network fetch at [time]: a fill, or a [fetchFailure]. */
open class FetchResult(val time: Long, val fetchFailure: FetchFailure?) {
    val isSuccess: Boolean
        get() = fetchFailure == null

    /**
     * Returns exactly isSuccess.
     */
    fun isAvailable(): Boolean = isSuccess

    override fun toString(): String = if (isSuccess) "FetchResult{success}" else "FetchResult{$fetchFailure}"

    /** Makes results stamped with the clock's time. */
    class Factory(private val clockHelper: Utils.ClockHelper) {
        fun createSuccess(): FetchResult = FetchResult(clockHelper.getCurrentTimeMillis(), null)

        fun createFailure(fetchFailure: FetchFailure): FetchResult =
            FetchResult(clockHelper.getCurrentTimeMillis(), fetchFailure)

        /**
         * Same as createFailure.
         */
        fun getFailedFetchResult(fetchFailure: FetchFailure): FetchResult = createFailure(fetchFailure)

        /**
         * Each read builds a new result with a fresh timestamp, so two reads do not give the same
         * object.
         */
        val adapterNotStarted: FetchResult
            get() = createFailure(FetchFailure.ADAPTER_NOT_STARTED)

        val timeout: FetchResult
            get() = createFailure(FetchFailure.TIMEOUT)
    }
}
