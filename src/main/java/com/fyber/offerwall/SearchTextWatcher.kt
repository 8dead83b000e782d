/*
 * Debounces search input. Each edit cancels the pending filter task and schedules a new one on the
 * background handler 1000 ms later, so only the last edit in a burst runs a filter.
 */
package com.fyber.offerwall

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class SearchTextWatcher(
    private val editText: EditText,
    private val filteringExecutor: PlacementFilter,
    private val callback: PlacementListListener
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        // The term is read from editText rather than from the editable argument.
        val term = editText.text.toString()
        // Only a task that is still pending is removed; one already running is not stopped.
        filteringExecutor.backgroundHandler.removeCallbacks(filteringExecutor.currentTask)
        PlacementFilter.FilterTask(
            filteringExecutor.sourceList,
            term,
            callback,
            filteringExecutor.mainThreadHandler
        ).also {
            filteringExecutor.currentTask = it
        }.also {
            // E.g. typing "a" then "b" 300 ms apart removes the first task, so only "ab" is
            // filtered, about 1300 ms after the first key.
            filteringExecutor.backgroundHandler.postDelayed(it, 1000)
        }
    }
}
