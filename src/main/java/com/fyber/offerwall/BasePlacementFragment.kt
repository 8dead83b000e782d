/*
 * Shows one placement of a test suite session as a screen: a header, a three-stage request status
 * panel and a list of the chosen ad unit's instances, split into non-traditional, waterfall and
 * programmatic sections. newInstance picks a banner or fullscreen subclass and stores the
 * placement name and an optional ad unit id as arguments. loadPlacementData turns those arguments
 * back into testSuitePlacement, testSuiteAdUnit and three working instance lists each time the
 * view is built or refreshed. Event bus callbacks, registered in onViewCreated and removed in
 * onDestroyView, recolor the status rows and replace the instance lists with updated copies that
 * are pushed into the matching adapters. Subclasses supply initAdapters, onPlacementUpdated and
 * releaseResources, which run from onCreate, from the refresh event and from onDestroyView.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Adapter
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

internal abstract class BasePlacementFragment : Fragment() {
    /**
     * Shared session, used to look up the placement by name in loadPlacementData and in onResume.
     */
    private val testSuiteSession: TestSuiteSession = TestSuiteSession.getInstance()
    /**
     * Set by loadPlacementData, so reading it or testSuiteAdUnit before onViewCreated throws an
     * uninitialized property error.
     */
    lateinit var testSuitePlacement: NamedEntry
    lateinit var testSuiteAdUnit: TestSuiteAdUnit

    /**
     * Created in onViewCreated. The callbacks below call setItems on these adapters, so they can
     * only run once the view has been built.
     */
    private lateinit var waterfallInstancesListAdapter: InstancesAdapter
    private lateinit var programmaticInstancesAdapter: InstancesAdapter
    private lateinit var nonTraditionalInstancesListAdapter: InstancesAdapter

    lateinit var instancesListView: ListView

    lateinit var placementRequestStatus: PlacementRequestStatus
    lateinit var auctionSummary: AuctionSummaryBinding
    lateinit var auctionNoFillContainer: View

    /**
     * Working copies of the ad unit's three instance lists. Callbacks replace them with updated
     * copies, and loadPlacementData resets them to the ad unit's own lists.
     */
    private var waterfallInstances: List<TestSuiteNetworkInstance> = emptyList()
    private var programmaticInstances: List<TestSuiteNetworkInstance> = emptyList()
    private var nonTraditionalInstances: List<TestSuiteNetworkInstance> = emptyList()

    abstract fun initAdapters()

    abstract fun onPlacementUpdated()

    abstract fun releaseResources()

    /**
     * Handles programmatic load events, whose object carries the network name, instance id and
     * load state. Unlike the auction, requesting and waterfall-finish callbacks, it compares no
     * placement id, so any instance in the current list with a matching network name and id is
     * updated.
     */
    private val pmnLoadStatusCallback = Handler.Callback {
        val data = it.obj as PlacementAdLoader.PmnLoadStatus
        // This when is an exhaustive expression over the enum, so adding a LoadState stops
        // compilation until the new state is mapped here.
        val pmnStatus = when (data.status) {
            PlacementAdLoader.PmnLoadStatus.LoadState.LOADING -> RequestStatus.LOADING
            PlacementAdLoader.PmnLoadStatus.LoadState.LOAD_SUCCESS -> RequestStatus.LOAD_SUCCESS
            PlacementAdLoader.PmnLoadStatus.LoadState.LOAD_FAILURE -> RequestStatus.LOAD_FAILURE
            PlacementAdLoader.PmnLoadStatus.LoadState.LOAD_TIMEOUT -> RequestStatus.LOAD_TIMEOUT
            PlacementAdLoader.PmnLoadStatus.LoadState.UNKNOWN_ERROR -> RequestStatus.UNKNOWN_ERROR
        }

        val networkName = data.networkName
        val networkInstanceId = data.networkInstanceId

        val context = placementRequestStatus.pmnIcon.context

        // Only LOADING shows pmnView and colors its text. The outcome branches just swap the icon,
        // so a success or failure that arrives without an earlier LOADING leaves pmnView as it
        // was.
        when (data.status) {
            PlacementAdLoader.PmnLoadStatus.LoadState.LOADING -> {
                placementRequestStatus.pmnView.visibility = View.VISIBLE
                placementRequestStatus.pmnText.setTextColor(placementRequestStatus.requestingColor)

                placementRequestStatus.pmnIcon.visibility = View.VISIBLE
                placementRequestStatus.pmnIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_requesting))
            }
            PlacementAdLoader.PmnLoadStatus.LoadState.LOAD_SUCCESS -> {
                placementRequestStatus.pmnIcon.visibility = View.VISIBLE
                placementRequestStatus.pmnIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_fill))
            }
            else -> {
                placementRequestStatus.pmnIcon.visibility = View.VISIBLE
                placementRequestStatus.pmnIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_failure))
            }
        }

        // The list and the adapter items are replaced as a whole, which is how the instance row
        // comes to show its new status.
        programmaticInstances =
            programmaticInstances.updateInstanceStatus(networkName, networkInstanceId, pmnStatus)
        programmaticInstancesAdapter.setItems(programmaticInstances)

        scrollToInstance(networkInstanceId)

        // Returning true tells the Handler the message was handled; every callback here does the
        // same.
        true
    }

    /**
     * The message carries the placement id in arg1 and the auction result in obj. Events for any
     * other placement are ignored.
     */
    private val auctionFinishCallback = Handler.Callback {
        val placementId = it.arg1
        val resultState = (it.obj as AuctionRequest.AuctionFillStatus)

        if (testSuitePlacement.placementId == placementId) {
            val context = placementRequestStatus.auctionIcon.context
            placementRequestStatus.auctionIcon.visibility = View.VISIBLE
            placementRequestStatus.auctionIcon.setImageDrawable(
                when (resultState) {
                    // FILL and NO_FILL get their own icons; any other status falls through to the
                    // failure icon.
                    AuctionRequest.AuctionFillStatus.FILL -> context.resources.getDrawable(R.drawable.fb_instance_fill)
                    AuctionRequest.AuctionFillStatus.NO_FILL -> context.resources.getDrawable(R.drawable.fb_instance_no_fill)
                    else -> context.resources.getDrawable(R.drawable.fb_instance_failure)
                }
            )
        }

        true
    }

    /**
     * Marks the start of a new request. Here the placement id arrives boxed in obj, not in arg1 as
     * in the finish callbacks.
     */
    private val requestingCallback = Handler.Callback {
        val requestingPlacementId = it.obj as Int
        if (testSuitePlacement.placementId == requestingPlacementId) {
            // All three stages are cleared to idle and hidden before the waterfall stage is marked
            // as requesting, so no status from an earlier request remains.
            placementRequestStatus.waterfallText.setTextColor(placementRequestStatus.idleColor)
            placementRequestStatus.waterfallIcon.visibility = View.GONE
            placementRequestStatus.waterfallView.visibility = View.GONE

            placementRequestStatus.auctionText.setTextColor(placementRequestStatus.idleColor)
            placementRequestStatus.auctionIcon.visibility = View.GONE
            placementRequestStatus.auctionView.visibility = View.GONE

            placementRequestStatus.pmnText.setTextColor(placementRequestStatus.idleColor)
            placementRequestStatus.pmnIcon.visibility = View.GONE
            placementRequestStatus.pmnView.visibility = View.GONE

            placementRequestStatus.waterfallView.visibility = View.VISIBLE
            placementRequestStatus.waterfallText.setTextColor(placementRequestStatus.requestingColor)

            placementRequestStatus.waterfallIcon.visibility = View.VISIBLE
            placementRequestStatus.waterfallIcon.setImageDrawable(
                placementRequestStatus.waterfallIcon.context.resources.getDrawable(
                    R.drawable.fb_instance_requesting
                )
            )
        }
        true
    }

    /**
     * Ends the waterfall stage and opens the auction stage as requesting, which sets the panel's
     * order: waterfall, then auction. auctionFinishCallback later replaces the auction icon.
     */
    private val waterfallFinishCallback = Handler.Callback {
        val placementId = it.arg1
        val resultState = (it.obj as WaterfallAuction.AuctionOutcome)

        if (testSuitePlacement.placementId == placementId) {
            val context = placementRequestStatus.waterfallIcon.context
            placementRequestStatus.waterfallIcon.visibility = View.VISIBLE
            when (resultState) {
                WaterfallAuction.AuctionOutcome.FILL ->
                    placementRequestStatus.waterfallIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_fill))
                WaterfallAuction.AuctionOutcome.NO_FILL ->
                    placementRequestStatus.waterfallIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_no_fill))
                WaterfallAuction.AuctionOutcome.TIMEOUT ->
                    placementRequestStatus.waterfallIcon.setImageDrawable(context.resources.getDrawable(R.drawable.fb_instance_timeout))
            }

            placementRequestStatus.auctionView.visibility = View.VISIBLE
            placementRequestStatus.auctionText.setTextColor(placementRequestStatus.requestingColor)

            placementRequestStatus.auctionIcon.visibility = View.VISIBLE
            placementRequestStatus.auctionIcon.setImageDrawable(
                placementRequestStatus.auctionIcon.context.resources.getDrawable(R.drawable.fb_instance_requesting)
            )
        }
        true
    }

    /**
     * Handles per-instance waterfall progress. Like the programmatic callback, it matches on
     * network name and instance id without checking the placement.
     */
    private val waterfallLineItemCallback = Handler.Callback {
        val lineItemEntry = (it.obj as WaterfallAuction.EntryStateEvent)
        val networkName = lineItemEntry.networkName
        val networkInstanceId = lineItemEntry.instanceId

        val entryState = when (lineItemEntry.state) {
            WaterfallAuction.EntryState.FILL -> RequestStatus.FILL
            WaterfallAuction.EntryState.NO_FILL -> RequestStatus.NO_FILL
            WaterfallAuction.EntryState.TIMEOUT -> RequestStatus.TIMEOUT
            WaterfallAuction.EntryState.REQUESTING -> RequestStatus.REQUESTING
            WaterfallAuction.EntryState.SKIPPED -> RequestStatus.SKIPPED
            WaterfallAuction.EntryState.CAPPED -> RequestStatus.CAPPED
            WaterfallAuction.EntryState.ADAPTER_ERROR -> RequestStatus.ADAPTER_ERROR
            WaterfallAuction.EntryState.UNSUPPORTED_AD_TYPE -> RequestStatus.UNSUPPORTED_AD_TYPE
        }

        waterfallInstances = waterfallInstances.updateInstanceStatus(networkName, networkInstanceId, entryState)

        waterfallInstancesListAdapter.setItems(waterfallInstances)
        // Skipped entries still update their row, but the list is not scrolled to them.
        if (lineItemEntry.state != WaterfallAuction.EntryState.SKIPPED) {
            scrollToInstance(networkInstanceId)
        }

        true
    }

    /**
     * Non-traditional events reuse the waterfall entry states and carry a value. When that value
     * is not null it replaces the instance's price; a null value keeps the old price. No scroll
     * follows.
     */
    private val nonTraditionalLineItemCallback = Handler.Callback {
        val lineItemEntry = (it.obj as NonTraditionalNetworksRequest.StatusEvent)
        val networkName = lineItemEntry.networkName
        val networkInstanceId = lineItemEntry.networkInstanceId

        val entryState = when (lineItemEntry.fetchStatusDuringWaterfall) {
            WaterfallAuction.EntryState.FILL -> RequestStatus.FILL
            WaterfallAuction.EntryState.NO_FILL -> RequestStatus.NO_FILL
            WaterfallAuction.EntryState.TIMEOUT -> RequestStatus.TIMEOUT
            WaterfallAuction.EntryState.REQUESTING -> RequestStatus.REQUESTING
            WaterfallAuction.EntryState.SKIPPED -> RequestStatus.SKIPPED
            WaterfallAuction.EntryState.CAPPED -> RequestStatus.CAPPED
            WaterfallAuction.EntryState.ADAPTER_ERROR -> RequestStatus.ADAPTER_ERROR
            WaterfallAuction.EntryState.UNSUPPORTED_AD_TYPE -> RequestStatus.UNSUPPORTED_AD_TYPE
        }

        nonTraditionalInstances =
            nonTraditionalInstances.updateInstanceStatus(networkName, networkInstanceId, entryState, lineItemEntry.value)

        nonTraditionalInstancesListAdapter.setItems(nonTraditionalInstances)
        true
    }

    /**
     * Lets the subclass redraw when event code 6 arrives.
     */
    private val refreshCallback = Handler.Callback {
        onPlacementUpdated()
        true
    }

    /**
     * The base always answers false; only a subclass override can return true.
     */
    open fun isPlacementClosable(): Boolean = false

    companion object {
        /**
         * Argument keys, written by newInstance and read by loadPlacementData, onResume and
         * onViewCreated.
         */
        private const val PLACEMENT_NAME_EXTRA = "PLACEMENT_NAME"
        private const val AD_UNIT_ID_EXTRA = "AD_UNIT_ID"
        private const val IS_MREC_EXTRA = "IS_MREC"

        /**
         * Fallback for when the named placement is not in the session. It holds exactly one ad
         * unit with empty lists, so adUnits.first() in loadPlacementData has something to return
         * and all three sections come out empty.
         */
        @JvmField
        val DUMMY_PLACEMENT = NamedEntry(
            name = "Dummy placement",
            placementId = -1,
            adType = Constants.AdType.UNKNOWN,
            adUnits = listOf(
                TestSuiteAdUnit(
                    id = -1,
                    name = "Dummy AdUnit",
                    waterfallInstances = emptyList(),
                    programmaticInstances = emptyList(),
                    nonTraditionalInstances = emptyList()
                )
            ),
            isMrec = false
        )

        /**
         * Banners get BannerPlacementFragment plus the MREC flag; every other ad type gets
         * FullscreenPlacementFragment. Only the name and the ad unit id string are stored, so the
         * fragment looks the objects up again from the session whenever it loads.
         */
        fun newInstance(placement: NamedEntry, adUnit: TestSuiteAdUnit?): BasePlacementFragment {
            val fragment: BasePlacementFragment
            if (placement.adType == Constants.AdType.BANNER) {
                fragment = BannerPlacementFragment()
                fragment.arguments = Bundle().apply {
                    putString(PLACEMENT_NAME_EXTRA, placement.name)
                    // The ad unit id is left out when adUnit or its idString is null.
                    // loadPlacementData then falls back to the first ad unit, and onViewCreated
                    // keeps the ad unit sub-header hidden.
                    adUnit?.idString?.let { putString(AD_UNIT_ID_EXTRA, it) }
                    putBoolean(IS_MREC_EXTRA, placement.isMrec)
                }
            } else {
                fragment = FullscreenPlacementFragment()
                fragment.arguments = Bundle().apply {
                    putString(PLACEMENT_NAME_EXTRA, placement.name)
                    adUnit?.idString?.let { putString(AD_UNIT_ID_EXTRA, it) }
                }
            }
            return fragment
        }

        /**
         * Posts function to the main thread after 500 ms through a new Handler. No reference is
         * kept, so the post cannot be cancelled from here.
         */
        @JvmStatic
        fun runDelayed(function: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed({ function() }, 500)
        }

        /**
         * Returns a new list the same size as the receiver. Every instance whose id and network
         * name both match gets requestStatus, and also price when price is not null; all other
         * instances are copied unchanged. For example, updating network Y, id 1 to FILL in [X/1,
         * Y/1] changes only the second entry, because the same id under another network does not
         * match.
         */
        @JvmStatic
        fun List<TestSuiteNetworkInstance>.updateInstanceStatus(networkName: String, instanceId: String, requestStatus: RequestStatus, price: Double? = null): List<TestSuiteNetworkInstance> =
            map { instance ->
                if (instance.id == instanceId && instance.networkName == networkName) {
                    if (price != null) {
                        instance.copy(requestStatus = requestStatus, price = price)
                    } else {
                        instance.copy(requestStatus = requestStatus)
                    }
                } else {
                    instance.copy()
                }
            }
    }

    /**
     * Back pops this screen off the activity's fragment back stack; close finishes the whole
     * activity.
     */
    fun bindClickListeners(view: View) {
        val backButton = view.findViewById<View>(R.id.back)
        val closeButton = view.findViewById<View>(R.id.TestSuite_CloseImageButton)

        backButton.setOnClickListener {
            activity.fragmentManager.popBackStack()
        }

        closeButton.setOnClickListener { activity.finish() }
    }

    /**
     * Puts the adapter behind a single non-selectable header row showing caption. The row is
     * inflated without being attached to the list. A null adapter gives a section with only the
     * header.
     */
    private fun buildSectionHeader(
        caption: String,
        adapter: InstancesAdapter?
    ): SectionHeaderAdapter {
        val header = instancesListView.FixedViewInfo().apply {
            data = caption
            isSelectable = false
            view = LayoutInflater.from(activity)
                .inflate(R.layout.fb_row_section_header, instancesListView, false)
                .also { (it as TextView).text = caption }
        }

        return SectionHeaderAdapter(ArrayList(setOf(header)), adapter)
    }

    /**
     * Maps an instance id to its row in the list built in onViewCreated, whose sections run
     * non-traditional, waterfall, then programmatic, each behind one header row and only when not
     * empty. Only the id is matched, and the first instance with that id wins. With no
     * non-traditional instances and three waterfall instances, programmatic index 1 gives
     * 0 + (1 + 3) + 1 + 1 = 6. An id found nowhere gives -1.
     */
    fun scrollToInstance(instanceId: String) {
        // Whether the non-traditional section exists depends on the working list, while its size
        // and every lookup below use testSuiteAdUnit's lists.
        val nonTraditionalOffset = if (nonTraditionalInstances.isNotEmpty()) 1 else 0
        // Rows taken by the sections before: their header and their instances.
        val nonTraditionalSection = if (nonTraditionalOffset != 0) 1 + testSuiteAdUnit.nonTraditionalInstances.size else 0
        val waterfallSection = if (testSuiteAdUnit.waterfallInstances.isNotEmpty()) 1 + testSuiteAdUnit.waterfallInstances.size else 0
        val nonTraditionalPos = if (nonTraditionalOffset != 0) {
            testSuiteAdUnit.nonTraditionalInstances
                .firstOrNull { it.id == instanceId }
                ?.let { testSuiteAdUnit.nonTraditionalInstances.indexOf(it) + 1 }
        } else {
            null
        }

        val position: Int = nonTraditionalPos ?: run {
            // +1 for the header cell which is always here
            val waterfallPos = testSuiteAdUnit.waterfallInstances
                .firstOrNull { it.id == instanceId }
                ?.let { testSuiteAdUnit.waterfallInstances.indexOf(it) + 1 + nonTraditionalSection }

            waterfallPos ?: testSuiteAdUnit.programmaticInstances
                .firstOrNull { it.id == instanceId }
                ?.let {
                    // The 1 counts the programmatic header.
                    waterfallSection +
                            testSuiteAdUnit.programmaticInstances.indexOf(it) +
                            1 +
                            nonTraditionalSection
                } ?: -1
        }

        instancesListView.smoothScrollToPosition(position)
    }

    /**
     * Does the same as the back button. onResume calls it when the placement has left the session.
     */
    fun closeScreen() {
        activity.fragmentManager.popBackStack()
    }

    /**
     * Reads the arguments again on every call, so the data follows the session's current
     * placement. A name not in the session falls back to DUMMY_PLACEMENT. An ad unit id that is
     * absent or matches none falls back to the first ad unit; first() throws if the placement
     * found has no ad units.
     */
    fun loadPlacementData() {
        val placementName = arguments.getString(PLACEMENT_NAME_EXTRA)
        testSuitePlacement = testSuiteSession.findPlacement(placementName)
            ?: DUMMY_PLACEMENT
        val adUnitIdString = arguments.getString(AD_UNIT_ID_EXTRA)
        testSuiteAdUnit = testSuitePlacement.adUnits.firstOrNull { it.idString == adUnitIdString }
            ?: testSuitePlacement.adUnits.first()

        // Replaces the working lists, dropping any statuses the callbacks applied since the last
        // load.
        waterfallInstances = testSuiteAdUnit.waterfallInstances
        programmaticInstances = testSuiteAdUnit.programmaticInstances
        nonTraditionalInstances = testSuiteAdUnit.nonTraditionalInstances
    }

    /**
     * Needs the adapters created in onViewCreated; calling it earlier throws on the uninitialized
     * properties.
     */
    fun bindInstanceAdapters() {
        waterfallInstancesListAdapter.setItems(
            waterfallInstances
        )
        programmaticInstancesAdapter.setItems(
            programmaticInstances
        )
        nonTraditionalInstancesListAdapter.setItems(
            nonTraditionalInstances
        )
    }

    /**
     * Hides the summary, the no-fill area, the header and all three stage rows, then reloads and
     * rebinds the instance lists so every row starts again from the ad unit's own status.
     */
    open fun resetRequestStatus() {
        auctionSummary.summaryContainer.visibility = View.GONE
        auctionNoFillContainer.visibility = View.GONE
        placementRequestStatus.headerView.visibility = View.GONE
        placementRequestStatus.waterfallText.setTextColor(placementRequestStatus.idleColor)
        placementRequestStatus.waterfallIcon.visibility = View.GONE
        placementRequestStatus.waterfallView.visibility = View.GONE

        placementRequestStatus.auctionText.setTextColor(placementRequestStatus.idleColor)
        placementRequestStatus.auctionIcon.visibility = View.GONE
        placementRequestStatus.auctionView.visibility = View.GONE

        placementRequestStatus.pmnText.setTextColor(placementRequestStatus.idleColor)
        placementRequestStatus.pmnIcon.visibility = View.GONE
        placementRequestStatus.pmnView.visibility = View.GONE

        refreshData()
    }

    /**
     * Loading has to come before binding, because binding reads the lists that loading sets.
     */
    open fun refreshData() {
        loadPlacementData()
        bindInstanceAdapters()
    }

    /**
     * Final, so every subclass gets initAdapters at creation and hooks in there instead of
     * overriding onCreate.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initAdapters()
    }

    /**
     * The codes and callbacks here pair one to one with those registered in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.unregisterReceiver(
            16,
            waterfallLineItemCallback
        )
        EventBus.unregisterReceiver(
            36,
            nonTraditionalLineItemCallback
        )
        EventBus.unregisterReceiver(17, waterfallFinishCallback)
        EventBus.unregisterReceiver(18, auctionFinishCallback)
        EventBus.unregisterReceiver(6, refreshCallback)
        EventBus.unregisterReceiver(19, pmnLoadStatusCallback)
        EventBus.unregisterReceiver(20, requestingCallback)

        // Subclass cleanup runs only after every receiver has been unregistered.
        releaseResources()
    }

    /**
     * Closes the screen when the placement named in the arguments is no longer in the session.
     * onViewCreated runs before this, so such a screen is first built with DUMMY_PLACEMENT and
     * then popped.
     */
    final override fun onResume() {
        super.onResume()
        if (testSuiteSession.findPlacement(arguments.getString(PLACEMENT_NAME_EXTRA)) == null) {
            closeScreen()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading has to come first, because the header texts and the sections below read
        // testSuitePlacement and testSuiteAdUnit.
        loadPlacementData()
        bindClickListeners(view)

        // Show header information
        view.findViewById<TextView>(R.id.placements_header).text =
            testSuitePlacement.adType.toString().uppercase()

        view.findViewById<TextView>(R.id.placements_header_2).text = testSuitePlacement.name
        view.findViewById<TextView>(R.id.placements_header_3).text =
            getString(R.string.fb_ts_network_placement_details_header_placement_id, testSuitePlacement.placementIdString)

        // The ad unit name is shown only when an ad unit id was passed in, even though
        // testSuiteAdUnit is always set.
        if (arguments.getString(AD_UNIT_ID_EXTRA) != null) {
            view.findViewById<TextView>(R.id.placements_sub_header_2).apply {
                text = testSuiteAdUnit.name
                visibility = View.VISIBLE
            }
        }

        auctionNoFillContainer = view.findViewById(R.id.auction_summary_no_fill_container)
        auctionSummary = AuctionSummaryBinding(view)
        // The status callbacks read these bindings, so they are registered below, after this point.
        placementRequestStatus = PlacementRequestStatus(view)

        // Instances
        instancesListView = view.findViewById(R.id.instances_within_placement_info_list)

        // All three adapters share one inflater and are filled right after creation, so the
        // emptiness checks below see the loaded lists.
        val inflater = LayoutInflater.from(view.context)
        waterfallInstancesListAdapter =
            InstancesAdapter(inflater)
        programmaticInstancesAdapter =
            InstancesAdapter(inflater)
        nonTraditionalInstancesListAdapter =
            InstancesAdapter(inflater)

        bindInstanceAdapters()

        val adapters = mutableListOf<Adapter>()

        // Sections are added in the order non-traditional, waterfall, programmatic, and empty ones
        // are skipped. The position arithmetic in scrollToInstance depends on this order.
        if (nonTraditionalInstancesListAdapter.items.isNotEmpty()) {
            val header = activity.getString(R.string.fb_ts_non_traditional_instances_header)
            adapters.add(buildSectionHeader(header, nonTraditionalInstancesListAdapter))
        }

        if (waterfallInstancesListAdapter.items.isNotEmpty()) {
            val header = activity.getString(R.string.fb_ts_waterfall_instances_header)
            adapters.add(buildSectionHeader(header, waterfallInstancesListAdapter))
        }

        if (programmaticInstancesAdapter.items.isNotEmpty()) {
            val header = activity.getString(R.string.fb_ts_waterfall_bidding_instances_header)
            adapters.add(buildSectionHeader(header, programmaticInstancesAdapter))
        }

        // With no instances at all, the list holds a single header built from the empty-list
        // string and no adapter.
        if (adapters.isEmpty()) {
            val emptyHeader = activity.getString(R.string.fb_ts_waterfall_instances_empty_header)
            adapters.add(buildSectionHeader(emptyHeader, null))
        }

        // The list shows all the section adapters through one ConcatenatedAdapter.
        instancesListView.adapter = ConcatenatedAdapter().apply {
            setAdapters(adapters)
        }

        // Each receiver is registered under an event code that must match its unregister call in
        // onDestroyView, so a view rebuilt from the back stack gets them again. The callbacks read
        // the views bound above.
        EventBus.registerReceiver(16, waterfallLineItemCallback)
        EventBus.registerReceiver(36, nonTraditionalLineItemCallback)
        EventBus.registerReceiver(17, waterfallFinishCallback)
        EventBus.registerReceiver(18, auctionFinishCallback)
        EventBus.registerReceiver(6, refreshCallback)
        EventBus.registerReceiver(19, pmnLoadStatusCallback)
        EventBus.registerReceiver(20, requestingCallback)

        // Sent each time the view is built, so coming back from the back stack sends it again.
        sendPlacementDetailsScreenViewTracking(testSuitePlacement.placementId, testSuitePlacement.adType)
    }

    /**
     * Builds a screen-shown event carrying the placement id and the ad type mapped to its id, then
     * hands it to the reporter's blocking sender.
     */
    private fun sendPlacementDetailsScreenViewTracking(placementId: Int, adType: Constants.AdType) {
        val reporter = SdkRegistry.analyticsReporter
        val event = reporter.eventFactory.create(EventType.TEST_SUITE_PLACEMENT_SCREEN_SHOWN)
        event.requestData = AdRequestData("", "", AdTypeMapper.toId(adType), placementId, null, null)
        reporter.blockingEventSender.dispatch(event, false)
    }
}
