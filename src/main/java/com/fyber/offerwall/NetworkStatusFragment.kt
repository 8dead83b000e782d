/*
 * Shows the test-suite status screen for one mediated network, named by the "NETWORK_NAME"
 * argument. The screen is a ListView whose adapter chains section adapters for integration status,
 * optional test mode, and custom, regular and bidding instances. onViewCreated fetches or creates
 * a cached NetworkModel. setupSections then builds every section, and showNetworkModel fills the
 * instance rows and picks which sections appear. Observers on the model and its test mode redraw
 * rows when they change, and EventBus messages 9 to 11 become toasts while the fragment is
 * started. onDestroyView releases the model only when the screen is really going away.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable
import java.util.Observer

internal class NetworkStatusFragment : Fragment() {

    /**
     * Assigned in onViewCreated before setupSections runs, because createSectionHeader builds its
     * FixedViewInfo objects from this list and inflates headers against it.
     */
    lateinit var statusInfoList: ListView

    /**
     * Set in onViewCreated from the shared cache before setupSections, which dereferences it for
     * networks with test mode. onDestroyView nulls it only when the fragment is being removed or
     * the activity is finishing.
     */
    var networkModel: NetworkModel? = null

    lateinit var statusSection: SectionHeaderAdapter
    lateinit var statusAdapter: StatusRowsAdapter

    /**
     * Both test-mode fields stay null unless the network status reports hasTestMode.
     * showNetworkModel checks testModeRows to decide whether testModeSection is included.
     */
    var testModeSection: SectionHeaderAdapter? = null
    var testModeRows: TestModeRowsAdapter? = null

    lateinit var biddingSection: SectionHeaderAdapter
    lateinit var biddingInstancesRows: RowsAdapter

    lateinit var customSection: SectionHeaderAdapter
    lateinit var customInstancesRows: RowsAdapter

    lateinit var networkInstancesSection: SectionHeaderAdapter
    lateinit var networkInstancesRows: RowsAdapter

    /**
     * Rebuilt by showNetworkModel on every model change and swapped into statusInfoList;
     * setupSections only seeds it with the status section.
     */
    lateinit var concatAdapter: ConcatenatedAdapter

    /**
     * Registered for EventBus codes 9, 10 and 11 in onStart and removed in onStop, so these toasts
     * appear only while the fragment is started.
     */
    val messageCallback = Handler.Callback {
        handleEventMessage(it)
    }

    /**
     * Kept as a field so onDestroyView can remove the exact instance that onViewCreated added.
     */
    val testModeObserver =
        Observer { observable: Observable, data: Any? -> onTestModeChanged(observable, data) }

    /**
     * Any change notification from the NetworkModel redraws the instance rows and the set of
     * visible sections. The data argument is ignored.
     */
    val modelObserver = Observer { observable, _ ->
        showNetworkModel(observable as NetworkModel)
    }

    /**
     * Turns an EventBus message into a long toast with a custom layout, prefixed with the network
     * name, and returns true for codes 9, 10 and 11 and false for any other code. Code 9 carries a
     * Pair of name and FetchFailure, code 10 only the name, and code 11 a Pair of name and message
     * text. The casts throw if a sender posts a different payload.
     */
    private fun handleEventMessage(message: Message): Boolean {
        when (message.what) {
            9 -> {
                val (networkName, fetchFailure) = message.obj as Pair<String, FetchFailure>
                val errorMessageWithSource = "$networkName: ${fetchFailure.message}"
                val toast = Toast.makeText(activity, errorMessageWithSource, Toast.LENGTH_LONG)

                val layoutInflater = LayoutInflater.from(activity)
                // The inflated layout must contain a TextView with id android.R.id.message;
                // otherwise findViewById returns null and setting the text fails.
                val customToastLayout = layoutInflater.inflate(R.layout.fb_error_toast, null)
                val errorMessageTextView = customToastLayout.findViewById<TextView>(android.R.id.message)
                errorMessageTextView.text = errorMessageWithSource
                toast.view = customToastLayout
                toast.show()
                return true
            }
            10 -> {
                val networkName = message.obj
                val errorMessageWithSource = "$networkName: No ad available"
                val toast = Toast.makeText(activity, errorMessageWithSource, Toast.LENGTH_LONG)

                val layoutInflater = LayoutInflater.from(activity)
                // Unlike codes 9 and 11, this branch uses the message toast layout rather than the
                // error one, since no failure object is attached.
                val customToastLayout = layoutInflater.inflate(R.layout.fb_message_toast, null)
                customToastLayout.findViewById<TextView>(android.R.id.message).text =
                    errorMessageWithSource
                toast.view = customToastLayout
                toast.show()
                return true
            }
            11 -> {
                val (networkName, errorMessage) = message.obj as Pair<String, String>
                val errorMessageWithSource = "$networkName: $errorMessage"
                val toast = Toast.makeText(activity, errorMessageWithSource, Toast.LENGTH_LONG)
                val layoutInflater = LayoutInflater.from(activity)
                val customToastLayout = layoutInflater.inflate(R.layout.fb_error_toast, null)
                val errorMessageTextView = customToastLayout.findViewById<TextView>(android.R.id.message)
                errorMessageTextView.text = errorMessageWithSource
                toast.view = customToastLayout
                toast.show()
                return true
            }
            else -> return false
        }
    }

    /**
     * Builds every section adapter from the network's adapter status. It must run after
     * statusInfoList and networkModel are set and before showNetworkModel, which fills the row
     * adapters created here. Instance rows are visible only if all status rows pass
     * isAllConfigured, and the bidding and custom rows also need the network to support them.
     */
    fun setupSections(rootView: View) {
        val layoutInflater = LayoutInflater.from(rootView.context)

        val statusSectionHeader = listOf(
            createSectionHeader(
                layoutInflater,
                "Status",
                R.layout.fb_row_section_header,
                getString(R.string.fb_ts_network_integration_status_header)
            )
        )

        val networkName = arguments.getString("NETWORK_NAME")
        // The !! throws a NullPointerException if the repository has no status for this name, for
        // example when a cached model is reused after the repository changed.
        val networkStatus = SdkRegistry.adapterStatusRepository.forName(networkName)!!

        rootView.findViewById<TextView>(R.id.TestSuite_Network_TitleLabel).text =
            networkStatus.displayName
        val statusItems = buildStatusItems(networkStatus)
        val isConfigurationOk = isAllConfigured(statusItems)

        statusAdapter = StatusRowsAdapter(layoutInflater, statusItems)
        statusSection = SectionHeaderAdapter(statusSectionHeader, statusAdapter)

        if (networkStatus.hasTestMode) {
            // networkModel is assigned just before this method is called from onViewCreated, so
            // the !! holds there. applyTestMode is passed as a callback, so toggles in the rows go
            // straight to the model's test mode.
            networkModel!!.let {
                testModeRows = TestModeRowsAdapter(
                    layoutInflater,
                    it.testMode::applyTestMode,
                    it.testMode.testModeSupported
                )

                testModeSection = SectionHeaderAdapter(
                    listOf(
                        createSectionHeader(
                            layoutInflater,
                            "Test Mode",
                            R.layout.fb_row_section_header,
                            getString(R.string.fb_ts_network_test_mode_header)
                        )
                    ),
                    testModeRows
                )
            }
        }

        // Visibility is set here from the current status and recomputed by refreshRows once the
        // adapter start future completes.
        networkInstancesRows = RowsAdapter(layoutInflater).apply {
            visible = isConfigurationOk
            notifyDataSetChanged()
        }

        networkInstancesSection = SectionHeaderAdapter(
            listOf(
                createSectionHeader(
                    LayoutInflater.from(activity),
                    "Network Instances",
                    R.layout.fb_row_section_header,
                    getString(R.string.fb_ts_network_mediation_placements_header,
                        getString(networkStatus.instanceNameResource))
                )
            ),
            networkInstancesRows
        )

        biddingInstancesRows = RowsAdapter(layoutInflater).apply {
            visible = isConfigurationOk && networkStatus.isBiddingSupported
            notifyDataSetChanged()
        }

        biddingSection = SectionHeaderAdapter(
            listOf(
                createSectionHeader(
                    LayoutInflater.from(activity),
                    "Programmatic Network Instances",
                    R.layout.fb_row_section_header,
                    getString(R.string.fb_ts_network_bidding_placements_header,
                        getString(networkStatus.instanceNameResource))
                )
            ),
            if (!networkStatus.isBiddingSupported) {
                // Networks without bidding get a footer explaining this, and their bidding rows
                // stay hidden by the visibility rule above.
                listOf(
                    createSectionHeader(
                        LayoutInflater.from(activity),
                        "Bidding is not supported yet on this version of FairBid",
                        R.layout.fb_row_section_footer,
                        getString(R.string.fb_ts_network_biding_not_supported)
                    )
                )
            } else listOf(),
            biddingInstancesRows
        )

        customInstancesRows = RowsAdapter(layoutInflater).apply {
            visible = isConfigurationOk && networkStatus.isCustomIntegration
            notifyDataSetChanged()
        }

        customSection = SectionHeaderAdapter(
            listOf(
                createSectionHeader(
                    LayoutInflater.from(activity),
                    "Custom Integration Instances",
                    R.layout.fb_row_section_header,
                    getString(
                        R.string.fb_ts_network_non_traditional_placements_header,
                        getString(networkStatus.instanceNameResource))
                )
            ),
            customInstancesRows
        )

        // Running the listener on the main thread executor keeps the adapter updates in
        // refreshRows on the UI thread, which ListView adapters require.
        if (!networkStatus.adapterStarted.isDone) {
            // if it's not done yet, wait for it to be done and then refresh the table
            networkStatus.adapterStarted.addListener(
                Runnable { refreshRows(networkStatus) },
                SdkRegistry.mainThreadExecutor
            )
        }

        // Only the status section is chained here; showNetworkModel, called right after this in
        // onViewCreated, replaces this adapter with the full list.
        concatAdapter = ConcatenatedAdapter().apply {
            this.addAdapters(
                listOf(
                    statusSection
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fb_fragment_network_status, container, false)

    /**
     * Observers are removed on every view teardown, but the model and its EventBus receivers
     * survive a plain back-stack detach, so the cached model is reused when the view is recreated.
     * Only when the fragment is being removed or the activity is finishing are banners destroyed,
     * the model dropped from the cache, and its receivers and placements listener unregistered.
     * This mirrors the registration done on a cache miss in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        networkModel!!.let {
            it.deleteObserver(modelObserver)
            it.testMode.deleteObserver(testModeObserver)
            if (isRemoving || activity.isFinishing) {
                // Only presenters that are BannerPresenter hold a banner to destroy; other
                // presenter types are left as they are.
                val banners = networkInstancesRows.presenters.values
                banners.filterIsInstance<BannerPresenter>()
                    .forEach { it.cachedAd.destroyBanner(false) }

                val biddingBanners = biddingInstancesRows.presenters.values
                biddingBanners.filterIsInstance<BannerPresenter>()
                    .forEach { it.cachedAd.destroyBanner(false) }

                // Removing the cache entry together with the receivers keeps the rule that a model
                // stays cached exactly as long as its receivers are registered.
                NetworkModel.networkModelCache.remove(it.networkName)
                EventBus.unregisterReceiver(
                    33,
                    it.eventReceiver
                )
                EventBus.unregisterReceiver(
                    34,
                    it.eventReceiver
                )
                EventBus.unregisterReceiver(
                    35,
                    it.eventReceiver
                )
                EventBus.unregisterReceiver(
                    8,
                    it.testMode.messageCallback)
                if (SdkRegistry.contextReference.applicationContext != null) {
                    SdkRegistry.placementsHandler.removePlacementsListener(it.suiteLoader.placementListener)
                }
                networkModel = null
            }
        }
    }

    /**
     * Paired with onStop so that toasts are shown only between start and stop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.registerReceiver(9, messageCallback)
        EventBus.registerReceiver(10, messageCallback)
        EventBus.registerReceiver(11, messageCallback)
    }

    override fun onStop() {
        EventBus.unregisterReceiver(9, messageCallback)
        EventBus.unregisterReceiver(10, messageCallback)
        EventBus.unregisterReceiver(11, messageCallback)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.TestSuite_Network_BackImageButton).setOnClickListener {
            activity.fragmentManager.popBackStack()
        }

        view.findViewById<View>(R.id.TestSuite_Network_CloseImageButton).setOnClickListener {
            activity.finish()
        }

        // Must be assigned before setupSections, whose header creation reads it.
        statusInfoList = view.findViewById(R.id.TestSuite_Network_StatusInfoList)
        val networkName = arguments.getString("NETWORK_NAME")
        val cache = NetworkModel.networkModelCache
        // A model cached by an earlier view of the same network is reused as it is, keeping its
        // loaded instances and EventBus registrations. Only a cache miss builds a new one.
        var model = cache[networkName]
        if (model == null) {
            model = NetworkModel()
            // The status and adapter lookups throw an IllegalArgumentException naming the network,
            // so a bad argument fails at view creation rather than later.
            val status = SdkRegistry.adapterStatusRepository.forName(networkName)
                ?: throw IllegalArgumentException("Unable to obtain network status for $networkName")

            val adapter = SdkRegistry.adapterPool.getAdapter(
                status.network.canonicalName,
                false
            ) ?: throw IllegalArgumentException("Unable to get an adapter for ${status.network.canonicalName}")

            val config = SdkRegistry.mediationConfig.sdkConfiguration

            val suiteLoader = TestSuiteNetworkController(adapter, config)
            model.suiteLoader = suiteLoader
            model.networkName = networkName
            model.testMode = TestModeObservable(
                suiteLoader,
                SdkRegistry.adapterStatusRepository.forName(networkName))
            // These registrations last until onDestroyView sees the fragment being removed, which
            // also evicts the model from the cache.
            EventBus.registerReceiver(
                33,
                model.eventReceiver
            )
            EventBus.registerReceiver(
                34,
                model.eventReceiver
            )
            EventBus.registerReceiver(
                35,
                model.eventReceiver
            )
            cache[networkName] = model
        }
        networkModel = model
        setupSections(view)

        // Called directly once so the rows show the model's current content; later changes arrive
        // through modelObserver.
        showNetworkModel(model)
        // Mirrors onTestModeChanged to show the current state. The second value is true whenever
        // test mode is enabled or the network does not support it, so an unsupported network with
        // test mode disabled still gives true.
        testModeRows?.let {
            val obs = model.testMode
            it.testModeState =
                Pair(
                obs.selectedNetwork,
                    obs.testModeEnabled || !obs.testModeSupported
            )
            it.notifyDataSetChanged()
        }
        // Observers are added only after setupSections and the first render, so any notification
        // finds all the lateinit adapters initialized.
        model.addObserver(modelObserver)
        model.testMode.addObserver(testModeObserver)

        statusInfoList.adapter = concatAdapter

        // track testsuite screen shown
        SdkRegistry.adapterStatusRepository.forName(networkName)?.let { status ->
            SdkRegistry.analyticsReporter.trackTestSuiteScreenShown(status.network.canonicalName)
        }
    }

    /**
     * Called once the adapter start future completes. It rebuilds the status rows, so the
     * adapter-start row changes from not started to started or failed. It then reapplies to the
     * three instance row adapters the same visibility rules that setupSections used.
     */
    private fun refreshRows(networkStatus: NetworkAdapterStatus) {
        val allConfigured: Boolean
        buildStatusItems(networkStatus).also {
            statusAdapter.rows = it
            statusAdapter.notifyDataSetChanged()
            allConfigured = isAllConfigured(it)
        }
        // update the visibility of the instance rows
        networkInstancesRows.apply {
            visible = allConfigured
            notifyDataSetChanged()
        }
        biddingInstancesRows.apply {
            visible = allConfigured && networkStatus.isBiddingSupported
            notifyDataSetChanged()
        }
        customInstancesRows.apply {
            visible = allConfigured && networkStatus.isCustomIntegration
            notifyDataSetChanged()
        }
    }

    /**
     * Runs on each test mode notification, reading the state back from the observable itself and
     * ignoring data. Nothing happens when this network has no test mode section.
     */
    private fun onTestModeChanged(observable: Observable, data: Any?) {
        val networkState = observable as TestModeObservable
        testModeRows?.let {
            it.testModeState = Pair(
                networkState.selectedNetwork,
                networkState.testModeEnabled || !networkState.testModeSupported)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the rows of all three instance adapters, gives each a fresh empty presenters map,
     * and then rebuilds the chained adapter. Sections keep a fixed order: status, test mode,
     * custom, network, bidding. An instance section is left out when its rows list is empty, so a
     * model with only network instances shows status, the optional test mode section and network
     * instances.
     */
    fun showNetworkModel(model: NetworkModel) {
        customInstancesRows.apply {
            rows = model.customInstances
            presenters = HashMap()
            notifyDataSetChanged()
        }
        networkInstancesRows.apply {
            rows = model.networkInstances
            presenters = HashMap()
            notifyDataSetChanged()
        }
        biddingInstancesRows.apply {
            rows = model.biddingInstances
            presenters = HashMap()
            notifyDataSetChanged()
        }
        concatAdapter = ConcatenatedAdapter().apply {
            val items = mutableListOf<SectionHeaderAdapter>().apply {
                add(statusSection)
                if (testModeRows != null) {
                    add(testModeSection!!)
                }
                if (customInstancesRows.rows.size > 0) {
                    add(customSection)
                }
                if (networkInstancesRows.rows.size > 0) {
                    add(networkInstancesSection)
                }
                if (biddingInstancesRows.rows.size > 0) {
                    add(biddingSection)
                }
            }
            addAdapters(items)
        }
        statusInfoList.adapter = concatAdapter
    }

    /**
     * Returns a non-selectable fixed view whose data is the given label and whose view is the
     * inflated layout with headerText set. The layout's root must be a TextView or the cast
     * throws. The view is inflated with the list as parent, for its layout params, but is not
     * attached.
     */
    fun createSectionHeader(
        inflater: LayoutInflater,
        data: String,
        layout: Int,
        headerText: String
    ): ListView.FixedViewInfo {
        return statusInfoList.FixedViewInfo().apply {
            this.data = data
            isSelectable = false
            view = inflater.inflate(layout, statusInfoList, false)
            (view as TextView).text = headerText
        }
    }

    /**
     * Builds the status rows in a fixed order: configuration, SDK integration, credentials,
     * activities, permissions and adapter start. The credentials and adapter start rows are
     * skipped for custom integrations, so the list holds four or six entries, which fits the
     * initial capacity of six.
     */
    fun buildStatusItems(
        networkStatus: NetworkAdapterStatus
    ): ArrayList<AdConfig> {
        val result = ArrayList<AdConfig>(6)

        result.add(
            if (networkStatus.isSdkSupported) {
                AdConfig(
                    3,
                    R.string.fb_ts_network_configuration_ok,
                    R.drawable.fb_ic_configured_success,
                    1
                )
            } else if (networkStatus.isMissingGoogleConfiguration) {
                // For missing Google configuration the detail text depends on the network: ADMOB
                // gets its own message, and any other network gets the GAM one.
                AdConfig(
                    R.string.fb_ts_network_configuration_failed,
                    R.drawable.fb_ic_configured_failure,
                    when (networkStatus.network) {
                        Network.ADMOB -> R.string.fb_ts_mediation_network_status_only_admob_missing_configuration
                        else -> R.string.fb_ts_mediation_network_status_only_gam_missing_configuration
                    }
                )
            } else {
                AdConfig(
                    3,
                    R.string.fb_ts_network_configuration_failed,
                    R.drawable.fb_ic_configured_failure,
                    3
                )
            }
        )

        result.add(
            if (networkStatus.isEnabled) {
                val sdkVersion = networkStatus.sdkVersion()
                // Below the minimum version, the detail text shows both the detected and the
                // minimum version. A detected version of "?" makes the boolean passed with the
                // text false in both branches.
                if (networkStatus.isBelowMinimumVersion() == TriState.TRUE) {
                    AdConfig(
                        5,
                        R.string.fb_ts_network_sdk_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3,
                        sdkVersion != "?",
                        resources.getString(
                            R.string.fb_ts_mediation_network_status_below_minimum_version,
                            sdkVersion,
                            networkStatus.minimumSupportedVersion
                        )
                    )
                } else {
                    AdConfig(
                        5,
                        R.string.fb_ts_network_sdk_integrated,
                        R.drawable.fb_ic_sdk_integrated_success,
                        1,
                        sdkVersion != "?",
                        sdkVersion
                    )
                }
            } else {
                // A known disabled reason yields a row with detail text. The text defaults to the
                // not-specified message and is overridden for the two reasons checked below. A
                // null reason gives a row without detail.
                val reason = networkStatus.adapterDisabledReason
                if (reason != null) {
                    var disabledText = getString(
                        R.string.fb_ts_mediation_network_status_reason_not_specified
                    )
                    if (reason == AdapterDisabledReason.CLEAR_TEXT_PERMITTED_IS_FALSE) {
                        disabledText = getString(
                            R.string.fb_ts_mediation_network_status_clear_text_traffic_permitted_false
                        )
                    } else if (reason == AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET) {
                        disabledText = getString(
                            R.string.fb_ts_mediation_network_status_minimum_os_requirements_not_met
                        )
                    }
                    AdConfig(
                        5,
                        R.string.fb_ts_network_sdk_not_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3,
                        true,
                        disabledText
                    )
                } else {
                    AdConfig(
                        5,
                        R.string.fb_ts_network_sdk_not_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3
                    )
                }

            }
        )

        if (!networkStatus.isCustomIntegration) {
            result.add(
                if (networkStatus.hasRequiredCredentials) {
                    // Credentials are joined with a comma and a newline, so entries a and b become
                    // "a,\nb". An empty credentialsInfo leaves the text empty and the boolean
                    // passed with it false.
                    val credentialsText = StringBuilder()
                    networkStatus.credentialsInfo.forEach {
                        if (credentialsText.isNotEmpty()) credentialsText.append(",\n")
                        credentialsText.append(it)
                    }

                    AdConfig(
                        4,
                        R.string.fb_ts_network_credentials_found,
                        R.drawable.fb_ic_credentials_success,
                        1,
                        credentialsText.isNotEmpty(),
                        credentialsText.toString()
                    )
                } else {
                    AdConfig(
                        4,
                        R.string.fb_ts_network_credentials_not_found,
                        R.drawable.fb_ic_credentials_failure,
                        3
                    )
                }
            )
        }
        result.add(if (networkStatus.missingActivities.isEmpty()) {
            AdConfig(
                2,
                R.string.fb_ts_network_all_activities_present,
                R.drawable.fb_ic_activities_success,
                1
            )
        } else {
            AdConfig(
                2,
                R.string.fb_ts_network_missing_activities,
                R.drawable.fb_ic_activities_failure,
                3
            )
        })

        result.add(if (networkStatus.hasMissingPermissions()) {
            AdConfig(
                1,
                R.string.fb_ts_network_missing_permissions,
                R.drawable.fb_ic_permissions_failure,
                2
            )
        } else {
            AdConfig(
                1,
                R.string.fb_ts_network_all_permissions_present,
                R.drawable.fb_ic_permissions_success,
                1
            )
        })

        if (!networkStatus.isCustomIntegration) {
            result.add(
                if (networkStatus.adapterStarted.isDone) {
                    try {
                        if (networkStatus.adapterStarted.get()) {
                            AdConfig(
                                6,
                                R.string.fb_ts_network_adapter_started,
                                R.drawable.fb_ic_network_started,
                                1
                            )
                        } else {
                            AdConfig(
                                6,
                                R.string.fb_ts_network_adapter_failed_to_start,
                                R.drawable.fb_ic_network_failed_to_start,
                                3
                            )
                        }
                    } catch (e: Exception) {
                        // The detail prefers the reason description of an AdapterException cause
                        // over the wrapping exception's message, and falls back to an empty string
                        // when the message is null.
                        var errorMessage = e.message
                        if (e.cause is AdapterException) {
                            errorMessage = (e.cause as AdapterException).reason.description
                        }
                        AdConfig(
                            6,
                            R.string.fb_ts_network_adapter_failed_to_start,
                            R.drawable.fb_ic_network_failed_to_start,
                            3,
                            true,
                            errorMessage ?: ""
                        )
                    }
                } else {
                    // While the start is still pending, the row reads not started yet; refreshRows
                    // replaces it when the listener added in setupSections fires.
                    AdConfig(
                        6,
                        R.string.fb_ts_network_adapter_not_started_yet,
                        R.drawable.fb_ic_network_started,
                        1
                    )
                }
            )
        }

        return result
    }

    companion object {
        /**
         * Returns false at the first row whose maxCount is 3 and true otherwise, including for an
         * empty list. setupSections and refreshRows use the result to decide whether instance rows
         * are visible.
         */
        @JvmStatic
        fun isAllConfigured(statusItems: ArrayList<AdConfig>): Boolean {
            statusItems.forEach {
                if (it.maxCount == 3) {
                    return false
                }
            }
            return true
        }
    }
}
