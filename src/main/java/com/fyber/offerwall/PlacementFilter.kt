/*
 * Filters a list of named entries by a space-separated query and posts the matches back through a
 * handler. A FilterTask holds the list, the query and where to deliver the result; running it
 * narrows the list one word at a time, matching each word without regard to case against name, id,
 * kind and tag values, so an entry must match every word. The filtered list is posted to the
 * task's handler and then passed to its callback.
 */
package com.fyber.offerwall

import android.os.Handler

internal class PlacementFilter(
    val backgroundHandler: Handler,
    val mainThreadHandler: Handler,
    val sourceList: List<NamedEntry>
) {
    /**
     * Starts as the shared empty task, which has no callback or handler and so delivers nothing.
     */
    var currentTask: FilterTask =
        FilterTask.EmptyInstanceHolder.empty

    class FilterTask(
        val placements: List<NamedEntry>,
        val query: String,
        val resultCallback: PlacementListListener?,
        val resultHandler: Handler?
    ) : Runnable {

        /**
         * An empty query keeps the whole list; with no result handler the results are not
         * delivered.
         */
        override fun run() {
            (if (query.isNotEmpty()) placements.filterWithWords(
                query.split(" ")
            ) else placements).apply {
                resultHandler?.post { deliverResults(this@FilterTask, this) }
            }
        }

        companion object {

            val EMPTY = FilterTask(
                emptyList(), "", null, null
            )

            private fun List<NamedEntry>.filterWithWords(queryWords: List<String>): List<NamedEntry> {
                var placementList = this
                // Each word filters the previous result, so "video ad" keeps only entries matching
                // both words; two spaces in a row split into an empty word, which every entry
                // contains, so that word removes nothing.
                queryWords.forEach { nextWord ->
                    placementList = placementList.filterWithWord(nextWord)
                }
                return placementList
            }

            private fun List<NamedEntry>.filterWithWord(word: String): List<NamedEntry> {
                return ArrayList<NamedEntry>().apply {
                    this@filterWithWord.forEach {
                        // An entry is kept if its name, id text, kind text or any tag word
                        // contains the word, ignoring case.
                        if ((sequenceOf(
                                it.name,
                                it.id.toString(),
                                it.kind.toString()
                            ) + it.tags.asSequence().tagValues())
                                .any { entry -> entry.contains(word, true) }
                        ) {
                            add(it)
                        }
                    }
                }
            }

            private fun deliverResults(task: FilterTask, entries: List<NamedEntry>) {
                task.resultCallback?.onListFiltered(entries)
            }
        }

        object EmptyInstanceHolder {
            /**
             * Returns the same EMPTY instance on every access.
             */
            val empty: FilterTask
                get() = EMPTY
        }
    }
}

/** The words of each tag. */
private fun Sequence<List<String>>.tagValues(): Sequence<String> = flatMap { it.asSequence() }
