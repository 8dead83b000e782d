/*
 * Opens the Test Suite activity and decides whether to offer a popup pointing to it. open()
 * checks, in order, that TestSuiteActivity is declared in the package and that FairBid has
 * started, and logs or toasts otherwise. showTestSuitePopup() counts mediation issues, checks the
 * plugin version and a stored "was_displayed" flag, then builds an AlertDialog whose buttons all
 * route through onPopupButtonClick. The private opened-state property forwards each assignment to
 * onTestSuiteStateChanged.
 */
package com.fyber.offerwall

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.widget.Toast

import com.fyber.FairBid
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TestSuiteUtils(val appInfo: SdkVersionInfo){

    /** Callback triggered when the Test Suite opened state changes */
    var onTestSuiteStateChanged: ((isOpen: Boolean) -> Unit)? = null
    /**
     * Removed from EventBus under id 1 once any popup button is pressed; when it is null, nothing
     * is unregistered.
     */
    var eventReceiver: Handler.Callback? = null

    private var testSuiteOpenedState: Boolean by TestSuiteOpenedStateProperty(
            false)

    private inner class TestSuiteOpenedStateProperty(initialValue: Boolean) :
            ObservableProperty<Boolean>(initialValue) {
        // ObservableProperty calls this after every assignment, including one that keeps the same
        // value, so the callback can see repeats.
        override fun afterChange(property: KProperty<*>, oldValue: Boolean,
                                 newValue: Boolean) {
            onTestSuiteStateChanged?.invoke(newValue)
        }
    }

    companion object {
        @JvmStatic
        fun open(activity: Activity, openingMethod: OpeningMethod): Unit {
            // The manifest check comes first, so a missing activity declaration is reported even
            // when the SDK has not started.
            if (!Utils.activityExistsInPackage(activity,
                                               TestSuiteActivity::class.java)) {
                Logger.error("You need to add the test activity manifest to your AndroidManifest.xml: <activity android:name=\"com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity\" />")
            } else if (!FairBid.hasStarted()) {
                Logger.warn("You need to start the SDK before presenting the Test Suite")
                // The toast goes through runOnUiThread, so it is created on the activity's UI
                // thread whatever thread open() runs on.
                activity.runOnUiThread { showStartSdkToast(activity) }
            } else {
                val intent = Intent(activity, TestSuiteActivity::class.java)
                // The chosen OpeningMethod is passed as its value under the "opening_method"
                // extra.
                intent.putExtra("opening_method",
                                openingMethod.value);
                activity.startActivity(intent)
            }
        }

        @JvmStatic
        private fun showStartSdkToast(activity: Activity) {
            Toast.makeText(activity,
                           "You need to start the SDK before presenting the Test Suite",
                           Toast.LENGTH_LONG).
                    show()
        }

        @JvmStatic
        private fun onPopupButtonClick(testSuiteUtils: TestSuiteUtils,
                                       activity: Activity,
                                       tsStore: TestSuiteStore,
                                       dialog: DialogInterface,
                                       which: Int) {
            // Positive opens the suite marked POPUP, and neutral asks tsStore to stop the popup
            // for good. Negative only falls through to the dismiss and unregister below.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    open(activity, OpeningMethod.POPUP)
                }

                DialogInterface.BUTTON_NEUTRAL -> {
                    tsStore.dismissPopupForever()
                }
            }

            dialog.dismiss()

            testSuiteUtils.eventReceiver?.let {
                EventBus.unregisterReceiver(1, it)
            }
        }

        @JvmStatic
        private fun showDialog(builder: AlertDialog.Builder) {
            builder.show()
        }
    }

    fun showTestSuitePopup(activity: Activity, config: MediationConfig) {
        val mediationAnalysis: MediationAnalysis? = SdkRegistry.adapterStatusRepository.mediationAnalysis
        if (mediationAnalysis == null) {
            Logger.warn("TestSuiteUtils - unable to show the popup dialog: mediation analysis is null")
            return
        }
        val issueCount: Int = MediationAnalysisUtils.countMediationIssues(mediationAnalysis)
        val pluginVersion: String? = FairBid.getSdkPluginVersion()
        // True only when a plugin version is present and non-empty; a null or empty version is
        // what makes the popup mention plugin issues.
        val noPluginIssues: Boolean =
                !(pluginVersion == null || pluginVersion.isEmpty())

        val applicationContext = activity.applicationContext
        val tsStore: TestSuiteStore = TestSuiteStore(applicationContext, appInfo)
        var dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            onPopupButtonClick(this, activity, tsStore, dialog, which)
        }
        // All four conditions must hold, and the && chain stops early, so the preference is read
        // only when the flag is on and an issue exists. Example: flag on, 0 issues and version ""
        // pass the issue part, leaving was_displayed and the activity check.
        val shouldShow: Boolean = config.isTestSuitePopupEnabled && (issueCount > 0 || !noPluginIssues) &&
                !tsStore.preferences.getBoolean("was_displayed",
                                      false) &&
                ActivityChecker.isActivityAlive(activity)

        if (shouldShow) {
            var message = ""
            if (!noPluginIssues) {
                message += activity.getString(R.string.fb_ts_plugin_issues_found) + "\n\n"
            }
            if (issueCount > 0) {
                // Example: 3 issues across 10 relevant networks fill the summary with 3 and 10,
                // appended after any plugin line.
                message += activity.getString(R.string.fb_ts_popup_summary_mediation_issues_found,
                                              issueCount,
                                              mediationAnalysis.relevantNetworks.size)
            }

            val builder = AlertDialog.
                    Builder(activity).
                    setTitle(R.string.fb_ts_popup_title).
                    setMessage(message).
                    setPositiveButton(R.string.fb_ts_popup_button_test_suite,
                                      dialogClickListener).
                    setNeutralButton(R.string.fb_ts_popup_button_dismiss_forever,
                                     dialogClickListener).
                    setNegativeButton(R.string.fb_ts_popup_button_dismiss,
                                      dialogClickListener)

            // The builder is assembled on the calling thread but shown on the UI thread.
            activity.runOnUiThread { showDialog(builder) }
        }
    }
}
