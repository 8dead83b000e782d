package com.fyber.fairbid.sdk.testsuite.views

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.offerwall.BasePlacementFragment
import com.fyber.offerwall.EventType
import com.fyber.offerwall.SdkRegistry
import com.fyber.offerwall.SdkStarter
import com.fyber.offerwall.SplashScreenFragment
import com.fyber.offerwall.TestSuiteMainFragment
import com.fyber.offerwall.TestSuiteSession

/**
 * The test suite's screens (android.app.Fragments in R.id.fragment_frame): the splash until the placements
 * are ready (bus code 2), then the main screen. It reports the test suite opened and closed.
 */
class TestSuiteActivity : Activity() {
    private val placementsReady = Handler.Callback {
        showMainScreen()
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fb_activity_test_suite)
        // Only on the first creation. A recreated activity keeps its restored fragment and does
        // not report another opening.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_frame, SplashScreenFragment()).commit()
            // Registered before runWhenReady, so a ready message it posts finds a receiver.
            EventBus.registerReceiver(2, placementsReady)
            TestSuiteSession.getInstance().runWhenReady()
            SdkRegistry.analyticsReporter.reportEvent(null, null, EventType.TEST_SUITE_OPENED)
        }
    }

    private fun showMainScreen() {
        // Unregistered first, so a repeated ready message cannot replace the main screen again.
        EventBus.unregisterReceiver(2, placementsReady)
        // A ready message can arrive while the activity is going away. No screen change is made
        // then.
        if (isFinishing || isDestroyed) return
        val main = TestSuiteMainFragment().apply {
            arguments = Bundle().apply { putString("FB_APPID", SdkStarter.muteSettings.label) }
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_frame, main).commit()
    }

    /** A placement screen may close its own overlay first (an MREC on show); then the last screen opened goes. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val current = fragmentManager.findFragmentById(R.id.fragment_frame)
        // The placement screen used the back press to close its own overlay.
        if (current is BasePlacementFragment && current.isPlacementClosable()) return
        // A back-stack screen is popped before the activity itself is left.
        if (fragmentManager.popBackStackImmediate()) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The callback captures this activity; unregistering stops the process-wide bus from
        // keeping it reachable.
        EventBus.unregisterReceiver(2, placementsReady)
        // Only a real close is reported, not a destruction for recreation.
        if (isFinishing) SdkRegistry.analyticsReporter.reportEvent(null, null, EventType.TEST_SUITE_CLOSED)
        super.onDestroy()
    }
}
