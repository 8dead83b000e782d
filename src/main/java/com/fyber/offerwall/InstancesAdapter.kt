/*
 * Feeds a list view with one row per test-suite network instance. setItems swaps the whole list
 * and triggers a redraw. getView fills each row with the network icon, name, instance id, status
 * text and a status icon chosen by request status. No row is enabled, so rows show data but do not
 * respond to taps.
 */
package com.fyber.offerwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

/** The instances of a placement screen's section, each with its network, id and last request status. */
internal class InstancesAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
    var items: List<TestSuiteNetworkInstance> = emptyList()
        private set

    fun setItems(list: List<TestSuiteNetworkInstance>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = false

    /**
     * convertView is reused when given, so every field is set again here; otherwise a recycled row
     * would keep the previous item's data.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.fb_row_placement_instance, parent, false)
        val item = items[position]
        view.findViewById<ImageView>(R.id.instance_network_icon).setImageResource(item.networkIcon)
        view.findViewById<TextView>(R.id.instance_network_name).text = item.networkName
        view.findViewById<TextView>(R.id.instance_details).text = "${item.id} · ${item.requestStatus}"
        val statusIcon = view.findViewById<ImageView>(R.id.instance_request_status)
        // Clearing first matters for the statuses that return early below: their row shows no icon
        // rather than one left from an earlier item.
        statusIcon.setImageDrawable(null)
        statusIcon.setImageResource(
            when (item.requestStatus) {
                // In-progress, success, no-fill and timeout statuses, for both request and load,
                // each share one icon. Any other status falls to the failure icon.
                RequestStatus.REQUESTING, RequestStatus.LOADING -> R.drawable.fb_instance_requesting
                RequestStatus.FILL, RequestStatus.LOAD_SUCCESS -> R.drawable.fb_instance_fill
                RequestStatus.NO_FILL, RequestStatus.LOAD_FAILURE -> R.drawable.fb_instance_no_fill
                RequestStatus.TIMEOUT, RequestStatus.LOAD_TIMEOUT -> R.drawable.fb_instance_timeout
                // Returning here skips setImageResource, leaving the icon cleared.
                RequestStatus.IDLE, RequestStatus.NOT_REQUESTED, RequestStatus.SKIPPED -> return view
                else -> R.drawable.fb_instance_failure
            }
        )
        return view
    }
}
