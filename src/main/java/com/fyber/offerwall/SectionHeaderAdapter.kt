package com.fyber.offerwall

import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import android.widget.ListView

/** One section of a test-suite list: its header rows, then the rows of [adapter] (none when null), then its footers. */
internal class SectionHeaderAdapter(
    headers: List<ListView.FixedViewInfo>,
    footers: List<ListView.FixedViewInfo>,
    adapter: ListAdapter?
) : HeaderViewListAdapter(ArrayList(headers), ArrayList(footers), adapter) {
    /**
     * This is for a header-only section. Both lists are copied into ArrayLists, so later changes
     * to the caller's lists don't show.
     */
    constructor(headers: List<ListView.FixedViewInfo>, adapter: ListAdapter?) : this(headers, emptyList(), adapter)
}
