/*
 * Shows a list of mediation network adapters in a fragment, one row per network with its
 * integration status, and opens a detail screen when a row is tapped. onViewCreated builds the row
 * adapter and wraps it in a HeaderViewListAdapter with one footer row. onStart registers that
 * adapter with the event bus and asks the mediation state manager to publish its current state,
 * and onStop unregisters it. The adapter receives bus messages as a Handler.Callback, swaps in the
 * new network list and redraws. Tapping a row replaces the frame with NetworkStatusFragment on the
 * back stack.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.ArrayList
import java.util.Collections

class NetworkListFragment : Fragment() {

    /**
     * Set in onViewCreated, which the framework calls before onStart, so the registration in
     * onStart sees an initialised adapter; reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: NetworkListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fb_fragment_networks_list, container, false)

    override fun onStart() {
        super.onStart()
        // Registering first means the adapter is already a receiver on bus channel 1 when the
        // current state is published on the next line.
        EventBus.registerReceiver(1, adapter)
        SdkRegistry.mediationStateManager.publishCurrentState()
    }

    override fun onStop() {
        // Unregisters before the superclass call, mirroring onStart, so the adapter stops
        // receiving updates while the fragment is stopped.
        EventBus.unregisterReceiver(1, adapter)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val networkList = view.findViewById<ListView>(R.id.TestSuite_NetworkList)
        val inflater = LayoutInflater.from(view.context)
        adapter = NetworkListAdapter(inflater)

        // FixedViewInfo is an inner class of ListView, so it is created on this list instance; it
        // describes the footer row and carries no data.
        val footer = networkList.FixedViewInfo()
        val footerText =
            inflater.inflate(R.layout.fb_row_section_footer, networkList, false) as TextView
        footerText.setText(R.string.fb_ts_mediation_network_list_footer)
        footer.view = footerText
        // A non-selectable footer is reported as disabled by HeaderViewListAdapter, so tapping it
        // doesn't reach onNetworkClick.
        footer.isSelectable = false
        // With no headers, list positions 0 to count-1 map directly to the inner adapter's
        // indices, and position count is the footer.
        networkList.adapter =
            HeaderViewListAdapter(
                ArrayList<ListView.FixedViewInfo>(),
                ArrayList(Collections.singleton(footer)),
                adapter
            )
        networkList.setOnItemClickListener { parent, view, position, id ->
            onNetworkClick(
                parent,
                view,
                position,
                id
            )
        }
        MediationAnalysisUtils.bindStatusView(view, false)
        // Close ends the whole hosting activity, while back only pops this screen off the fragment
        // back stack.
        view.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener { activity.finish() }
        view.findViewById<View>(R.id.back).setOnClickListener { fragmentManager.popBackStack() }

        //track mediation screen shown
        val reporter = SdkRegistry.analyticsReporter
        // This runs on every view creation, so the screen-shown event is sent again when the view
        // is rebuilt, for example on returning from the detail screen.
        val testSuiteMediationEvent = reporter.eventFactory.create(
            EventType.TEST_SUITE_MEDIATION_SCREEN_SHOWN
        )
        AdRequestDispatcher.dispatchRequest(
            reporter.blockingEventSender,
            testSuiteMediationEvent,
            "event",
            testSuiteMediationEvent,
            false
        )
    }

    /**
     * Reads the tapped row's status through the list wrapper and hands only the network's name to
     * the detail fragment as an argument.
     */
    private fun onNetworkClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val adapterStatus: NetworkAdapterStatus =
            parent.getItemAtPosition(position) as NetworkAdapterStatus
        val manager = fragmentManager
        val transaction = manager.beginTransaction()
        val networkName = adapterStatus.name

        val fragment = NetworkStatusFragment()
        val arguments = Bundle()
        // The key must match what NetworkStatusFragment reads from its arguments.
        arguments.putString("NETWORK_NAME", networkName)
        fragment.arguments = arguments
        // addToBackStack lets both the system back key and the back button pop the detail screen
        // and bring this list back.
        transaction
            .replace(
                R.id.fragment_frame,
                fragment
            )
            .addToBackStack(null).commit()

    }

    /**
     * Holds the latest network statuses; row ids are simply positions, and each row is a two-line
     * layout filled by bindNetwork.
     */
    class NetworkListAdapter(inflater: LayoutInflater) : BaseInflaterAdapter(inflater),
            Handler.Callback {

        /**
         * Starts empty, so the list shows only the footer until the first bus message arrives.
         */
        var networks: List<NetworkAdapterStatus> = emptyList()

        override fun getCount() =
            networks.size

        override fun getItemAt(position: Int): Any = networks[position]

        override fun getItemId(position: Int) =
            position.toLong()

        override fun bindView(view: View, item: Any) {
            bindNetwork(view, item as NetworkAdapterStatus)
        }

        override fun newView(inflater: LayoutInflater, position: Int, parent: ViewGroup) =
            inflater.inflate(R.layout.fb_row_info_two_lines, parent, false)

        /**
         * msg.obj must be a List; a different object throws ClassCastException here, and element
         * types are only checked when rows read them. Returning true marks the message as handled.
         */
        override fun handleMessage(msg: Message): Boolean {
            networks = msg.obj as List<NetworkAdapterStatus>
            notifyDataSetChanged()
            return true
        }

        /**
         * Chooses one of four row states in order: error (misconfigured or failed start), not
         * started yet, warning (missing permissions), or success. It sets the second line's text
         * and style and whether the warning icon shows.
         */
        fun bindNetwork(view: View, item: NetworkAdapterStatus) {
            val line1 = view.findViewById<TextView>(R.id.text_first_line)
            val line2 = view.findViewById<TextView>(R.id.text_second_line)
            val primaryIcon = view.findViewById<ImageView>(R.id.primary_icon)
            val secondaryIcon = view.findViewById<ImageView>(R.id.secondary_icon)
            line1.text = item.name
            line1.contentDescription = item.name
            secondaryIcon.setImageResource(R.drawable.fb_ic_warning)
            primaryIcon.setImageResource(item.iconResId)

            val adapterStarted = item.adapterStarted
            // A start that is still pending never counts as failed. Once it is done, a true result
            // gives adapterFailed false. A false result, or a get() that throws and leaves result
            // at false, gives true.
            val adapterFailed = if (adapterStarted.isDone) {
                // a result that can't be read counts as a failed start
                var result: Any? = false
                if (adapterStarted.isDone) {
                    try {
                        result = adapterStarted.get()
                    } catch (e: Exception) {
                        Logger.debug("Error getting the result - $e")
                    }
                }

                !(result as Boolean)
            } else {
                false
            }

            // Error branch: every reason that applies is collected and shown together, and only
            // this branch makes the warning icon visible.
            if (!item.isProperlyConfigured() || adapterFailed) {
                secondaryIcon.visibility = View.VISIBLE
                val resources = view.resources
                val reasons = mutableListOf<String>()
                if (!item.isSdkIntegrated) {
                    reasons.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_sdk))
                }
                if (!item.hasDashboardConfig) {
                    reasons.add(resources.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config))
                }
                if (!item.hasRequiredCredentials) {
                    reasons.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_credentials))
                }
                if (item.missingActivities.isNotEmpty()) {
                    reasons.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_activities))
                }
                if (item.hasMissingPermissions()) {
                    reasons.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                }
                // isBelowMinimumVersion is called as a function; only IntegrationStatus.TRUE adds
                // the reason, and any other value adds nothing.
                if (item.isBelowMinimumVersion.invoke() == IntegrationStatus.TRUE) {
                    reasons.add(
                        resources.getString(
                            R.string.fb_ts_mediation_network_status_below_minimum_version,
                            item.sdkVersion.invoke(),
                            item.minimumSupportedVersion
                        )
                    )
                }
                if (adapterFailed) {
                    reasons.add(resources.getString(R.string.fb_ts_network_adapter_failed_to_start))
                }
                // One reason is shown alone with no marker. Reasons A and B become "marker A", a
                // newline, then "marker B", because the first marker is prefixed and the others
                // come from the delimiter.
                val delimiter = if (reasons.size > 1) "\n\u29BF " else "\n"
                val reason = reasons.joinToString(delimiter).let { message ->
                    if (reasons.size > 1) {
                        "\u29BF $message"
                    } else {
                        message
                    }
                }
                line2.text = reason
                line2.setTextAppearance(
                    view.context,
                    R.style.FB_ListView_TextAppearance_Error
                )
            } else if (!adapterStarted.isDone && !item.startTriggered) {
                // we haven't turned the adapter on yet.
                secondaryIcon.visibility = View.GONE
                // The not-started note and the missing-permissions note are shown as two marked
                // lines, and only the second is coloured.
                if (item.hasMissingPermissions()) {
                    val resources = view.resources
                    val text = String.format(
                        "\u29BF %s\n\u29BF %s",
                        resources.getString(R.string.fb_ts_network_adapter_not_started_yet),
                        resources.getString(
                            R.string.fb_ts_mediation_network_status_missing_permissions
                        )
                    )
                    val sb = SpannableStringBuilder(text)
                    val warningColorSpan = ForegroundColorSpan(resources.getColor(R.color.fb_ts_troubled))
                    // Starts the span just after the first newline. In "marker X\nmarker Y" it
                    // covers the whole second line up to the text's end.
                    val badPermissionStart = text.indexOf("\n") + 1

                    sb.setSpan(
                        warningColorSpan, badPermissionStart, text.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    // The normal appearance applies to the whole line, and the colour span
                    // overrides only the permissions part.
                    line2.setTextAppearance(view.context, R.style.FB_ListView_TextAppearance)
                    line2.text = sb
                } else {
                    line2.setText(R.string.fb_ts_network_adapter_not_started_yet)
                    line2.setTextAppearance(view.context, R.style.FB_ListView_TextAppearance)
                }
                // The listener redraws all rows when the start result arrives; it runs on the
                // main thread, as the list view needs.
                adapterStarted.addListener(
                    Runnable { notifyDataSetChanged() },
                    SdkRegistry.mainThreadExecutor
                )
            } else if (item.hasMissingPermissions()) { // working, but some permissions are missing
                // Reached only when the row is neither in error nor awaiting a start, so missing
                // permissions show as a warning rather than an error.
                secondaryIcon.visibility = View.GONE
                line2.setText(R.string.fb_ts_mediation_network_status_missing_permissions)
                line2.setTextAppearance(
                    view.context,
                    R.style.FB_ListView_TextAppearance_Warning
                )
            } else { // all seems correct and working.
                // No problem was found, so the icon stays hidden and the success text uses the
                // normal style.
                secondaryIcon.visibility = View.GONE
                line2.setText(R.string.fb_ts_mediation_network_status_success)
                line2.setTextAppearance(view.context, R.style.FB_ListView_TextAppearance)
            }
        }
    }
}
