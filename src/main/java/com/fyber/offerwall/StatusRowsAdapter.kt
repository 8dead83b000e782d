package com.fyber.offerwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

/**
 * The integration checks of a network screen, one [AdConfig] a row: `width` is the title string,
 * `height` the icon, `tag` the detail shown when `cacheable` (or `timeout` a detail string).
 */
internal class StatusRowsAdapter(private val inflater: LayoutInflater, var rows: ArrayList<AdConfig>) : BaseAdapter() {
    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * The rows only show status, so none can be clicked or selected.
     */
    override fun isEnabled(position: Int): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are recycled, so every field below is set on each call, including hiding the
        // detail.
        val view = convertView ?: inflater.inflate(R.layout.fb_row_status, parent, false)
        val row = rows[position]
        view.findViewById<ImageView>(R.id.status_icon).setImageResource(row.height)
        view.findViewById<TextView>(R.id.status_title).setText(row.width)
        val detail = view.findViewById<TextView>(R.id.status_detail)
        // tag wins when cacheable. Otherwise timeout is a string resource id, and 0 means no
        // detail.
        val text = if (row.cacheable && row.tag != null) row.tag else if (row.timeout != 0) view.context.getString(row.timeout) else null
        detail.text = text
        // An empty tag also hides the detail line.
        detail.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        return view
    }
}
