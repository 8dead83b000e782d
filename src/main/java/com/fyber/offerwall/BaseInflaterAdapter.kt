/*
 * Subclasses supply items, create rows and fill them; getView reuses a recycled row when one is
 * given.
 */
package com.fyber.offerwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/** A list adapter whose rows are inflated by [newView] (or reused) and filled by [bindView]. */
abstract class BaseInflaterAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
    abstract fun getItemAt(position: Int): Any?

    abstract fun newView(inflater: LayoutInflater, position: Int, parent: ViewGroup): View

    abstract fun bindView(view: View, item: Any)

    override fun getItem(position: Int): Any? = getItemAt(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // newView runs only when no recycled view is given, and then parent must not be null.
        val view = convertView ?: newView(inflater, position, parent!!)
        // getItemAt must not return null here, or the !! throws.
        bindView(view, getItemAt(position)!!)
        return view
    }
}
