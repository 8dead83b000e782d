/*
 * Drives a test-suite screen for one banner placement: show requests a banner or MREC through the
 * mediation manager, destroy tears it down through the mediation loader, and each action reports
 * an analytics event. onViewCreated binds every view and click handler and then calls
 * resetRequestStatus, so the view fields must be bound before any reset, show or close check runs.
 * The buttons and spinner switch between a ready state (show enabled, destroy disabled) and a
 * loading state set in showPlacement. An MREC that displays successfully raises an overlay, and
 * that overlay's close button destroys the placement. A TestSuiteBannerListener bound to this
 * fragment is registered in a shared listener holder when adapters are initialized, and cleared in
 * releaseResources.
 */
package com.fyber.offerwall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

internal class BannerPlacementFragment : BasePlacementFragment() {
    private lateinit var mrecPlaceholder: ViewGroup
    lateinit var progressSpinnerPlacementShow: View
    lateinit var bannerSpacePlaceHolderView: View
    lateinit var showPlacementButton: View
    lateinit var destroyPlacementButton: View
    private lateinit var destroyMrecBannerButton: Button
    /**
     * Taken from the registry when the fragment is constructed; here it is only used to destroy
     * the banner.
     */
    private val mediationLoader = SdkRegistry.mediationLoader

    /**
     * Made visible only after a successful MREC display, and its visibility is the state that
     * isPlacementClosable checks.
     */
    private lateinit var mrecOverlay: View

    /**
     * Returns true when the MREC overlay is up, after hiding it and destroying the placement;
     * otherwise returns false and leaves the placement alone. Calling it before onViewCreated
     * throws, because the lateinit overlay is still unset.
     */
    override fun isPlacementClosable(): Boolean {
        val visibility = mrecOverlay.visibility

        return if (visibility == View.VISIBLE) {
            mrecOverlay.visibility = View.GONE
            destroyPlacement()
            true
        } else {
            false
        }
    }
    /**
     * Replaces whatever listener the shared holder held with one bound to this fragment;
     * releaseResources sets it back to null.
     */
    fun attachListener() {
        with(SdkRegistry.interstitialListenerHolder) {
            secondaryBannerListener.set(TestSuiteBannerListener(this@BannerPlacementFragment))
        }
    }

    /**
     * Restores the ready state; it runs when the view is created, before each show and after each
     * destroy of a BANNER placement.
     */
    override fun resetRequestStatus() {
        super.resetRequestStatus()

        progressSpinnerPlacementShow.visibility = View.GONE
        mrecOverlay.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE

        destroyPlacementButton.apply {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        showPlacementButton.apply {
            isEnabled = true
            setBackgroundResource(R.drawable.fb_ts_button_background_default)
        }
    }

    override fun releaseResources() {
        with(SdkRegistry.interstitialListenerHolder) {
            secondaryBannerListener.set(null)
        }
    }

    override fun onPlacementUpdated() {
        //no op
    }

    override fun initAdapters() {
        attachListener()

        val placementName = arguments.getString("PLACEMENT_NAME")
        // The lookup result is only used for the warning; nothing from it is stored here.
        val placement = TestSuiteSession.getInstance().findPlacement(placementName)

        if (placement == null) {
            Logger.warn("BannerPlacementFragment - there is no placement named $placementName")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fb_fragment_banner_placement_details, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys the banner by its string placement id when the view goes away, so a shown
        // banner does not outlive this screen.
        Banner.destroy(testSuitePlacement.placementIdString)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPlacementButton = view.findViewById(R.id.show_button)
        destroyPlacementButton = view.findViewById(R.id.destroy_button)
        progressSpinnerPlacementShow = view.findViewById(R.id.instance_status)
        mrecOverlay = view.findViewById(R.id.fb_mrec_overlay)
        destroyMrecBannerButton = view.findViewById(R.id.fb_mrec_banner_destroy_button)
        mrecPlaceholder = view.findViewById(R.id.fb_mrec_placeholder)
        bannerSpacePlaceHolderView = view.findViewById(R.id.fb_banner_placeholder)
        showPlacementButton.run {
            // Resets before showing, so a second show starts from the ready state; the IS_MREC
            // argument chooses MREC or smart size.
            setOnClickListener {
                resetRequestStatus()
                showPlacement(arguments.getBoolean("IS_MREC"))
            }
        }
        destroyPlacementButton.setOnClickListener {
            destroyPlacement()
        }
        // The overlay close button hides the overlay first and then destroys the placement.
        destroyMrecBannerButton.setOnClickListener {
            mrecOverlay.visibility = View.GONE
            destroyPlacement()
        }
        // Puts freshly bound views into the ready state.
        resetRequestStatus()
    }

    fun destroyPlacement() {
        // The loader is told to destroy before the ad type is checked, so this call also runs for
        // types that then throw below.
        mediationLoader.destroyBanner(testSuitePlacement.placementId)

        when (testSuitePlacement.adType) {
            Constants.AdType.BANNER -> {
                val eventReporter = SdkRegistry.analyticsReporter
                val placementId = testSuitePlacement.placementId
                val adType = testSuitePlacement.adType
                val event = eventReporter.eventFactory.create(EventType.TEST_SUITE_DESTROY_FROM_PLACEMENT_SCREEN)
                // The request data carries only the mapped ad type id and the placement id; the
                // other fields are empty strings or null.
                event.requestData = AdRequestData("", "", AdTypeMapper.toId(adType), placementId, null, null)
                eventReporter.blockingEventSender.dispatch(event, false)
                resetRequestStatus()
            }
            else -> throw RuntimeException("Unsupported ad type ${testSuitePlacement.adType} trying to destroyed in incompatible Fragment")
        }
    }

    /**
     * Disables show and shows the spinner before loading, so repeated taps cannot start parallel
     * requests. The button is enabled again through resetRequestStatus.
     */
    fun showPlacement(isMrec: Boolean) {
        progressSpinnerPlacementShow.apply { visibility = View.VISIBLE }
        showPlacementButton.apply {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        val placementIdLocal = testSuitePlacement.placementId
        val type = testSuitePlacement.adType

        // Only BANNER is handled; any other type throws while the screen is still in the loading
        // state set above.
        when (type) {
            Constants.AdType.BANNER -> showBannerAd(placementIdLocal, isMrec)
            else -> throw RuntimeException("Unsupported ad type ${testSuitePlacement.adType} trying to be displayed in incompatible Fragment")
        }
    }

    /**
     * Builds a MediationRequest in the first run block, which returns the request itself, then
     * hands it to the mediation manager with the host activity; the show event is dispatched right
     * after showBanner is called, not after the display result arrives.
     */
    private fun showBannerAd(placementIdLocal: Int, isMrec: Boolean) {
        MediationRequest(
            Constants.AdType.BANNER,
            placementIdLocal
        ).run {
            executorService = SdkRegistry.backgroundExecutor
            val bannerOptions =
                BannerOptions().withSize(if (isMrec) BannerSize.MREC else BannerSize.SMART).setAdaptive(true).internalOptions

            internalBannerOptions = bannerOptions
            setTestSuiteRequest()
            adUnitId = testSuiteAdUnit.id

            if (isMrec) {
                // Only a non-null successful first display raises the overlay; a failed or null
                // result leaves it hidden.
                addFirstDisplayEventListener { displayResult, _ ->
                    if (displayResult != null) {
                        if(displayResult.isSuccess) {
                            mrecOverlay.visibility = View.VISIBLE
                        }
                    }
                }
                internalBannerOptions?.run {
                    // MREC requests render into the in-screen placeholder; smart banners get no
                    // container set here.
                    setContainer(mrecPlaceholder)
                }
            }
            // Returns the configured request so the next run block receives it as its receiver.
            this
        }.run {
            // The activity is passed as is, including when the fragment is not attached.
            val hostActivity = this@BannerPlacementFragment.activity
            SdkRegistry.mediationManager.showBanner(hostActivity, this)
        }

        val eventReporter = SdkRegistry.analyticsReporter
        val adType = testSuitePlacement.adType
        val event = eventReporter.eventFactory.create(EventType.TEST_SUITE_SHOW_FROM_PLACEMENT_SCREEN)
        event.requestData = AdRequestData("", "", AdTypeMapper.toId(adType), placementIdLocal, null, null)
        eventReporter.blockingEventSender.dispatch(event, false)
    }

    /**
     * Registers a fresh PlacementCallback and sets the same button and spinner state as resetRequestStatus,
     * but leaves the MREC overlay as it is.
     */
    fun resetState() {
        runDelayed(PlacementCallback(this))

        progressSpinnerPlacementShow.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE

        destroyPlacementButton.apply {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        showPlacementButton.apply {
            isEnabled = true
            setBackgroundResource(R.drawable.fb_ts_button_background_default)
        }
    }
    companion object {
        const val INITIAL_STATE = 0
    }
}
