/*
 * Drives the test-suite detail screen of one full-screen placement. Its listener slots are set in
 * initAdapters and cleared in releaseResources. Request and Show clicks call the mediation
 * manager. The callback methods further down reach the screen through runOnUi, which updates the
 * status views and flips the two buttons between their states: idle, requesting, and available to
 * show.
 */
package com.fyber.offerwall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

/**
 * Test-suite screen of one interstitial or rewarded placement: Request runs the full mediation (its progress
 * and instances show as for a banner), Show shows the fill. The placement's callbacks come through the second
 * listener slot ([InterstitialForwarder], [RewardedListenerAdapter]).
 */
internal class FullscreenPlacementFragment : BasePlacementFragment() {
    /**
     * Bound in onViewCreated; touching any of these three before then throws, which runOnUi
     * prevents by running only while a view exists.
     */
    private lateinit var requestButton: View
    private lateinit var showButton: View
    private lateinit var progress: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fb_fragment_fullscreen_placement_details, container, false)

    /**
     * Puts this screen into both slots of the shared interstitial listener holder, one for
     * interstitial callbacks and one for rewarded callbacks.
     */
    override fun initAdapters() {
        val holder = SdkRegistry.interstitialListenerHolder
        holder.secondaryListener.set(InterstitialForwarder(this))
        holder.rewardedInterstitialAdListener.set(RewardedListenerAdapter(this))
    }

    override fun onPlacementUpdated() = refreshData()

    /**
     * Undoes initAdapters by setting both holder slots back to null.
     */
    override fun releaseResources() {
        val holder = SdkRegistry.interstitialListenerHolder
        holder.secondaryListener.set(null)
        holder.rewardedInterstitialAdListener.set(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requestButton = view.findViewById(R.id.request_button)
        showButton = view.findViewById(R.id.show_button)
        progress = view.findViewById(R.id.instance_status)
        // Clears the last request's status and shows progress with both buttons disabled. It then
        // sends a request flagged as test-suite and tied to this screen's ad unit id.
        requestButton.setOnClickListener {
            resetRequestStatus()
            setButtons(requesting = true, available = false)
            MediationManager.get().request(MediationRequest(testSuitePlacement.adType, testSuitePlacement.placementId).apply {
                setTestSuiteRequest()
                adUnitId = testSuiteAdUnit.id
            })
        }
        // Both buttons are disabled before showing, so Show cannot be tapped twice for one fill.
        // Request becomes usable again.
        showButton.setOnClickListener {
            setButtons(requesting = false, available = false)
            MediationManager.get().show(testSuitePlacement.placementIdString, testSuitePlacement.adType, ShowOptions())
        }
        // Starting state: Request enabled, Show disabled until a fill reports in.
        setButtons(requesting = false, available = false)
    }

    /**
     * Progress is visible only while requesting. Each button's background follows its enabled
     * flag, with the disabled drawable whenever the button is off.
     */
    private fun setButtons(requesting: Boolean, available: Boolean) {
        progress.visibility = if (requesting) View.VISIBLE else View.GONE
        requestButton.isEnabled = !requesting
        requestButton.setBackgroundResource(if (requesting) R.drawable.fb_ts_button_background_disabled else R.drawable.fb_ts_button_background_default)
        showButton.isEnabled = available
        showButton.setBackgroundResource(if (available) R.drawable.fb_ts_button_background_default else R.drawable.fb_ts_button_background_disabled)
    }

    fun entry(): NamedEntry = testSuitePlacement

    val namedEntry: NamedEntry
        get() = testSuitePlacement

    /** The fill's impression data, or null when the placement's request has none (yet). */
    fun impressionData(): ImpressionData? {
        // Looks up the cached response for this placement id and ad type. A missing entry, or
        // getNow returning null, ends with null.
        val response = MediationManager.get().cachedPlacements.get(testSuitePlacement.placementId, testSuitePlacement.adType)
            ?.getNow(null) ?: return null
        val networkResult = response.networkResult ?: return null
        // Builds the impression data from the winning network result, its pricing value and the
        // session tracker.
        return ImpressionDataInternal.FACTORY.create(networkResult, networkResult.pricingValue, SdkRegistry.services.userSessionTracker)
    }

    val impressionData: ImpressionData?
        get() = impressionData()

    /**
     * Shows the request status container and hides the no-fill message.
     */
    fun onRequestStarted() = runOnUi {
        placementRequestStatus.container.visibility = View.VISIBLE
        auctionNoFillContainer.visibility = View.GONE
    }

    /** A fill: its winner summary shows and it may be shown. */
    fun reportImpression(impressionData: ImpressionData) = runOnUi {
        // Binds the winner summary, then leaves Request enabled and enables Show.
        WinnerSummaryBinder(this, impressionData).invoke()
        setButtons(requesting = false, available = true)
    }

    fun onAvailable(impressionData: ImpressionData) = reportImpression(impressionData)

    /**
     * Runs PlacementCallback on this screen, then leaves only Request enabled.
     */
    fun onUnavailable() = runOnUi {
        PlacementCallback(this).invoke()
        setButtons(requesting = false, available = false)
    }

    fun onAdUnavailable() = onUnavailable()

    /**
     * After the ad is hidden, Show is disabled, so a new request is needed before showing again.
     */
    fun onHidden() = runOnUi { setButtons(requesting = false, available = false) }

    fun onAdHidden() = onHidden()

    /**
     * The action is dropped when the fragment has no activity. It is also skipped if the view is
     * gone by the time the UI thread runs it, which keeps the lateinit views from being read after
     * teardown.
     */
    private fun runOnUi(action: () -> Unit) {
        activity?.runOnUiThread { if (view != null) action() }
    }
}

/** The rewarded placement's controller that [RewardedListenerAdapter] drives is the full-screen placement screen. */
internal typealias RewardedAdController = FullscreenPlacementFragment
