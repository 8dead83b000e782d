/*
 * Shows several list adapters as one list in order, mapping each position to an adapter and a
 * position within it. One observer, which setAdapters moves from the old adapters to the new ones,
 * passes any adapter's change on to this list.
 */
package com.fyber.offerwall

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.BaseAdapter
import android.widget.ListAdapter

/** The rows of several list adapters one after another; a change in any of them shows here. */
internal class ConcatenatedAdapter : BaseAdapter() {
    private var adapters: List<ListAdapter> = emptyList()
    private val observer = object : DataSetObserver() {
        override fun onChanged() = notifyDataSetChanged()
    }

    fun setAdapters(list: List<Adapter>) {
        adapters.forEach { it.unregisterDataSetObserver(observer) }
        adapters = list.map { it as ListAdapter }
        adapters.forEach { it.registerDataSetObserver(observer) }
        notifyDataSetChanged()
    }

    fun addAdapters(list: List<SectionHeaderAdapter>) = setAdapters(adapters + list)

    /** The adapter holding [position] and the position within it. */
    private fun locate(position: Int): Pair<ListAdapter, Int> {
        // Example: with counts 3 and 5, position 4 skips the first (4 >= 3) and maps to position 1
        // of the second; position 8 or more throws.
        var rest = position
        for (adapter in adapters) {
            if (rest < adapter.count) return adapter to rest
            rest -= adapter.count
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getCount(): Int = adapters.sumOf { it.count }

    override fun getItem(position: Int): Any? = locate(position).let { (a, p) -> a.getItem(p) }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = locate(position).let { (a, p) -> a.isEnabled(p) }

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * The adapters' view types are laid side by side, and the total is at least 1 even with no
     * adapters.
     */
    override fun getViewTypeCount(): Int = adapters.sumOf { it.viewTypeCount }.coerceAtLeast(1)

    override fun getItemViewType(position: Int): Int {
        var base = 0
        var rest = position
        for (adapter in adapters) {
            if (rest < adapter.count) {
                val type = adapter.getItemViewType(rest)
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; others are
                // offset by earlier adapters' type counts, e.g. type 0 of the second adapter after
                // one with 2 types becomes 2.
                return if (type < 0) type else base + type
            }
            rest -= adapter.count
            base += adapter.viewTypeCount
        }
        return IGNORE_ITEM_VIEW_TYPE
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        locate(position).let { (a, p) -> a.getView(p, convertView, parent) }
}
