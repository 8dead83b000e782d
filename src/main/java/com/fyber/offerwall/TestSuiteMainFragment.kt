/*
 * Shows the test suite's home screen with the SDK version, the app id and the status and placement
 * summaries. Taps open the network list or the placement list on top of the back stack, or close
 * the activity. onViewCreated only looks up and caches the views. onActivityCreated runs after it,
 * so it can fill those lateinit views, wire their clicks and hand the root to
 * MediationAnalysisUtils.
 */
package com.fyber.offerwall

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fyber.fairbid.sdk.R

class TestSuiteMainFragment : Fragment() {

    /**
     * The root view is kept so MediationAnalysisUtils can bind the status and placement sections
     * inside it.
     */
    private lateinit var rootView: View

    private lateinit var sdkVersionTextView: TextView
    private lateinit var appIdTextView: TextView
    private lateinit var networksLayout: View
    private lateinit var placementsLayout: View
    private lateinit var closeImage: View

    /**
     * Replacing the frame and adding the transaction to the back stack lets Back return here;
     * openPlacements does the same with PlacementsListFragment.
     */
    private fun openNetworks(view: View) {
        fragmentManager
            .beginTransaction()
            .replace(R.id.fragment_frame, NetworkListFragment())
            .addToBackStack(null)
            .commit()
    }
    private fun openPlacements(view: View) {
        fragmentManager
            .beginTransaction()
            .replace(R.id.fragment_frame, PlacementsListFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun closeActivity(view: View) {
        activity.finish()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = sdkVersionTextView.context
        // The version shown is a string literal in this code and is not read from the SDK at
        // runtime.
        sdkVersionTextView.text = context.getString(R.string.fb_ts_sdk_version, "3.41.2")

        // The activity gives the app id in the arguments, which a recreated fragment keeps; without it the label shows "Unknown".
        val appId = arguments?.getString("FB_APPID") ?: "Unknown"
        appIdTextView.text = appIdTextView.context.getString(R.string.fb_ts_main_screen_app_id_text, appId)

        // Method references turn each View-taking function into a View.OnClickListener.
        networksLayout.setOnClickListener(::openNetworks)
        placementsLayout.setOnClickListener(::openPlacements)

        closeImage.setOnClickListener(::closeActivity)

        MediationAnalysisUtils.bindStatusView(rootView, true)
        MediationAnalysisUtils.setupPlacementsView(rootView, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        = inflater.inflate(R.layout.fb_fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        sdkVersionTextView = rootView.findViewById(R.id.sdk_version)
        appIdTextView = rootView.findViewById(R.id.app_id)
        networksLayout = rootView.findViewById(R.id.TestSuite_StatusFrame)
        placementsLayout = rootView.findViewById(R.id.TestSuite_Placements)
        closeImage = rootView.findViewById(R.id.TestSuite_Close)
    }
}
