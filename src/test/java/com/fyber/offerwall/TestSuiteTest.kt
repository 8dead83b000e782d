/*
 * Runs the test suite once through a scripted QtHost session, and most tests read their evidence
 * from that session's printed transcript. Other tests check behaviour directly with Robolectric:
 * popup gating, recreation, the search thread, the fragment back stack, adapter-row redraws, issue
 * counting and the placement search. The script taps, types, switches fill and prints the screen,
 * and part() cuts the transcript at the echoed input lines and the `screen` dumps. Tests that
 * begin with run.isNotEmpty() force that lazy session to finish before they use SdkRegistry,
 * TestSuiteSession or TestSuiteActivity.
 */
package com.fyber.offerwall

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.database.DataSetObserver
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.qtproject.qt5.android.host.QtHost
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.util.LinkedList

/** The test suite used from the start (the popup, networks, placements, back and close) and the rules its screens rest on. */
@RunWith(RobolectricTestRunner::class)
class TestSuiteTest {
    /**
     * Holds the transcript shared by the tests; the lazy delegate runs the script on first access
     * only, so the order the tests run in does not change what they read.
     */
    companion object {
        /** One start with app 120003's configuration (popup on, AppLovin without its key), the screens used as the jobs go. */
        private val run: String by lazy {
            // Host output is collected here in memory; the PrintStream flushes on each println, so
            // nothing stays buffered when the transcript is read.
            val bytes = ByteArrayOutputStream()
            val out = PrintStream(bytes, true)
            // startStandIns receives the same stream as the host, so what both print ends up in
            // one transcript.
            QtHost.startStandIns(out)
            try {
                // Each script line is one host command, echoed as `> command`; `screen` prints the
                // current view tree, and the sleeps and waits leave time for ad callbacks before
                // the next dump. The script switches fill and an auction answer off and later back
                // on, so the steps that follow see fill again.
                QtHost(out).run(BufferedReader(StringReader("""
                    app 120001 120003
                    MyFyber.initAds
                    sleep 8000
                    tap Test Suite
                    screen
                    tap TestSuite_StatusFrame
                    screen
                    tap Unity Ads
                    screen
                    tap Fetch
                    sleep 1000
                    tap Show
                    sleep 500
                    close
                    fill Interstitial_Android off
                    tap Fetch
                    sleep 1000
                    fill Interstitial_Android on
                    tap Load
                    sleep 1000
                    screen
                    back
                    back
                    tap TestSuite_Placements
                    type placement_name_search banner
                    wait 1000
                    sleep 500
                    screen
                    type placement_name_search
                    wait 1000
                    sleep 500
                    tap Interstitial variants
                    screen
                    back
                    tap Banner exchange
                    tap Show
                    sleep 2000
                    wait 600
                    screen
                    tap Destroy
                    fill all off
                    auction 10061 nofill
                    tap Show
                    sleep 2000
                    wait 600
                    screen
                    fill all on
                    back
                    tap Interstitial
                    tap Request
                    sleep 2000
                    screen
                    tap Show
                    sleep 500
                    back
                    screen
                    tap TestSuite_CloseImageButton
                """.trimIndent())))
            } finally {
                // The finally block resets the app mapping, the auction answer and both fill
                // switches that the script changes, even when the script throws partway, so later
                // users of AdServer and StandInAds start from these values.
                AdServer.serveAs("120001", "120001")
                AdServer.answer("10061", "auto")
                StandInAds.setFill("Interstitial_Android", true)
                StandInAds.setFill("all", true)
            }
            // Decoded with the platform default charset, as ByteArrayOutputStream.toString() does.
            bytes.toString()
        }

        /** What the host printed from input line [from] (its first one after [after]) to the next `screen` or [to]. */
        private fun part(from: String, after: String = "> MyFyber.initAds", to: String = "> screen"): String {
            // A missing [after] gives indexOf -1, which the search treats as 0; a missing [from]
            // leaves start at -1, and substring then throws and fails the test.
            val start = run.indexOf("> $from", run.indexOf(after))
            val screen = run.indexOf("> screen", start + 1)
            // With the default [to], the slice runs past the first `screen` to the next one, so it
            // includes the dump printed for the first; any other [to] ends the slice at that
            // text's first match after the start.
            val end = run.indexOf(to, if (to == "> screen") screen + 1 else start + 1)
            // When there is no end match, for example after the script's last `screen`, the slice
            // runs to the end of the transcript.
            return run.substring(start, if (end < 0) run.length else end)
        }
    }

    @Test
    fun thePopupAtTheStartOpensTheTestSuiteOnItsMainScreen() {
        // Searches the whole transcript, because the popup appears before `tap Test Suite`, the
        // line where part() would start.
        assertTrue(run, run.contains("dialog FairBid Test Suite: The SDK plugin version is unknown. /  / "))
        val opened = part("tap Test Suite")
        assertTrue(opened, opened.contains("startActivity TestSuiteActivity {opening_method=1}"))
        assertTrue(opened, opened.contains("sdk_version TextView \"SDK version 3.41.2\"") && opened.contains("App ID: 120001"))
    }

    @Test
    fun networksShowTheirStatusAndAnInstanceFetchesAndShows() {
        val list = part("tap TestSuite_StatusFrame")
        // Each row prints its name line followed directly by its second line, so the expected text
        // includes the newline and the dump's indentation.
        assertTrue(list, list.contains("\"AppLovin\"\n        text_second_line TextView \"⦿ Credentials missing"))
        assertTrue(list, list.contains("\"Unity Ads\"\n        text_second_line TextView \"Started\""))
        val unity = part("tap Unity Ads")
        assertTrue(unity, unity.contains("status_title TextView \"Adapter started\"") && unity.contains("test_mode_switch CheckBox"))
        // This slice runs from the first Fetch to the `screen` after the placement search. It
        // therefore holds the show's log, the toast from the Fetch made with
        // Interstitial_Android's fill off, and the screen printed after Load.
        val used = part("tap Fetch")
        assertTrue(used, used.contains("log UnityAds: show Interstitial_Android"))
        assertTrue(used, used.contains("toast Interstitial_Android: No ad available"))
        assertTrue(used, used.contains("banner_placeholder FrameLayout\n          - BannerView"))
    }

    @Test
    fun placementsFilterListVariantsAndRunTheFullMediation() {
        // The wait and sleep before the dump give the search time to publish its result.
        val filtered = part("type placement_name_search banner")
        assertTrue(filtered, filtered.contains("\"Banner exchange\"") && !filtered.contains("\"Rewarded\""))
        val variants = part("tap Interstitial variants")
        assertTrue(variants, variants.contains("\"Variant A\"") && variants.contains("\"Variant B\""))
        // This is the first Show after opening Banner exchange; its slice also spans Destroy, the
        // fill and auction changes and the second Show, and it ends before their dump.
        val banner = part("tap Show", "> tap Banner exchange")
        assertTrue(banner, banner.contains("waterfall_text TextView \"Waterfall\"") && banner.contains("winner_text TextView \"Winner: Marketplace (exchange)\""))
        // A disabled button prints with a trailing `disabled`, so the newline right after
        // Destroy's label means Destroy is enabled while Show is not.
        assertTrue(banner, banner.contains("destroy_button Button \"Destroy\"\n") && banner.contains("show_button Button \"Show\" disabled"))
        // Starting after `auction 10061 nofill` picks the second Show, the one made with all fill
        // off.
        val noFill = part("tap Show", "> auction 10061 nofill")
        assertTrue(noFill, noFill.contains("auction_summary_no_fill_container TextView \"No fill\""))
        val interstitial = part("tap Request")
        assertTrue(interstitial, interstitial.contains("winner_text TextView \"Winner: Unity Ads\""))
        // Ending at the next `back` keeps this slice to the interstitial's Show alone, so the show
        // log it finds is not the one from the network screen earlier.
        assertTrue(run, part("tap Show", "> tap Request", "> back").contains("log UnityAds: show Interstitial_Android"))
    }

    @Test
    fun backGoesToThePreviousScreenAndCloseFinishes() {
        // This is the first back after the interstitial's Request. Only the final `screen` follows
        // it, so the slice runs to the end of the transcript and holds that dump, which shows the
        // placements list's search field.
        val back = part("back", "> tap Request")
        assertTrue(back, back.contains("placement_name_search EditText"))
        // Everything from the close tap to the end of the transcript.
        val closed = run.substring(run.indexOf("> tap TestSuite_CloseImageButton"))
        assertTrue(closed, closed.contains("activity TestSuiteActivity finished"))
    }

    @Test
    fun thePopupShowsWhenEnabledUntilDismissedForever() {
        // Forces the shared session, so SdkRegistry is read only after that session has run.
        assertTrue(run.isNotEmpty())
        // Kept to tell whether a call shows a new dialog: if none appears, the latest dialog stays
        // this same object.
        val before = ShadowDialog.getLatestDialog()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val utils = SdkRegistry.testSuiteUtils
        utils.showTestSuitePopup(activity, MediationConfig()) // the configuration's popup is off
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() === before)

        // The registry's configuration has the popup on, so this call shows a dialog.
        utils.showTestSuitePopup(activity, SdkRegistry.mediationConfig)
        shadowOf(Looper.getMainLooper()).idle()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(first).message.toString().contains("issues found in"))
        // The negative button dismisses only this dialog; the next call below shows a new one.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isShowing)

        utils.showTestSuitePopup(activity, SdkRegistry.mediationConfig)
        shadowOf(Looper.getMainLooper()).idle()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(second !== first && second.isShowing)
        // After the neutral button, no later call shows a dialog, so the latest dialog stays
        // `second`.
        second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        utils.showTestSuitePopup(activity, SdkRegistry.mediationConfig)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() === second)
    }

    /**
     * Builds a status whose start state follows [start]: the second argument is 1 when that future
     * is already done and 0 otherwise, and by default the future is created already set to
     * [started]. Only the name, credentials, started flag, permissions and future vary; every
     * other argument, the network included, is fixed.
     */
    private fun status(
        name: String, credentials: Boolean = true, started: Boolean = true, permissions: List<String> = emptyList(),
        start: SettableFuture<Boolean> = SettableFuture.create<Boolean>().apply { set(started) }
    ) =
        NetworkAdapterStatus(
            true, if (start.isDone) 1 else 0, Network.UNITYADS, null, 0, name, { "1.0" }, true, permissions, emptyList(), credentials, emptyList(),
            false, started, start, false, false, "1.0", { TriState.FALSE }, false
        )

    /** The test suite's activity, on its main screen. */
    private fun testSuite() = Robolectric.buildActivity(TestSuiteActivity::class.java).setup().also {
        // Running the posted main-looper work lets what setup queued complete before callers read
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMainScreenKeepsTheAppIdWhenRecreated() {
        assertTrue(run.isNotEmpty())
        // Recreation builds a new activity instance from saved state; the idle after it runs what
        // the new instance posts.
        val suite = testSuite().recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("App ID: 120001", suite.get().findViewById<TextView>(R.id.app_id).text.toString())
    }

    @Test
    fun leavingThePlacementsScreenEndsItsSearchThread() {
        assertTrue(run.isNotEmpty())
        val activity = testSuite().get()
        // Search threads are found by their name alone.
        fun searchThreads() = Thread.getAllStackTraces().keys.filter { it.name == "backgroundHandlerThread" }.toSet()
        // This snapshot excludes threads that were already alive, such as those from the shared
        // session.
        val before = searchThreads()
        // Two rounds check that reopening the screen leaves neither its first nor its second
        // thread behind.
        repeat(2) {
            activity.findViewById<View>(R.id.TestSuite_Placements).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Pops synchronously, so the screen is gone before the next round or the final count.
            activity.fragmentManager.popBackStackImmediate()
        }
        // Each new thread gets up to 2 s to end after the screen is left; any thread still alive
        // fails the test.
        assertTrue((searchThreads() - before).none { it.join(2000); it.isAlive })
    }

    @Test
    fun aPlacementScreenBackFromTheBackStackStillShowsItsRequests() {
        assertTrue(run.isNotEmpty())
        val activity = testSuite().get()
        // The placement comes from the session's data, which is present only after the shared run;
        // `!!` fails the test if it is absent.
        val interstitial = TestSuiteSession.getInstance().findPlacement("Interstitial")!!
        activity.fragmentManager.beginTransaction().replace(R.id.fragment_frame, BasePlacementFragment.newInstance(interstitial, null))
            .addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
        // Replacing it with an empty Fragment on the back stack removes the placement screen's
        // view while keeping the fragment for the pop.
        activity.fragmentManager.beginTransaction().replace(R.id.fragment_frame, android.app.Fragment()).addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
        // Popping brings the placement fragment back with a new view, and the bus message sent
        // after it must reach that view.
        activity.fragmentManager.popBackStackImmediate()
        EventBus.eventBusMainThread.obtainMessage(20, interstitial.placementId).sendToTarget()
        shadowOf(Looper.getMainLooper()).idle()
        // The waterfall text must show the requesting color after the event.
        val status = (activity.fragmentManager.findFragmentById(R.id.fragment_frame) as BasePlacementFragment).placementRequestStatus
        assertEquals(status.requestingColor, status.waterfallText.currentTextColor)
    }

    @Test
    fun aNetworkRowRedrawsOnTheMainThreadWhenItsAdapterStarts() {
        assertTrue(run.isNotEmpty())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = NetworkListFragment.NetworkListAdapter(LayoutInflater.from(activity))
        var changedOn: Looper? = null
        // Records the looper that the change notification runs on; it stays null if no
        // notification arrives, which fails the final assertion.
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { changedOn = Looper.myLooper() }
        })
        // Left pending, so the row is bound before its adapter has started and must update once
        // the future completes.
        val start = SettableFuture.create<Boolean>()
        adapter.bindNetwork(LayoutInflater.from(activity).inflate(R.layout.fb_row_info_two_lines, null), status("A", start = start))
        start.set(true)
        // The sleep leaves time for a listener on another thread to post the redraw; idling then
        // runs whatever reached the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), changedOn)
    }

    @Test
    fun aNetworkThatFailedToStartOrLacksItsConfigurationIsAnIssue() {
        // A started with credentials, B failed to start and C lacks credentials: B and C each
        // count as an issue, which gives 2.
        val analysis = MediationAnalysis(LinkedList(listOf(status("A"), status("B", started = false), status("C", credentials = false))))
        assertEquals(2, MediationAnalysisUtils.countMediationIssues(analysis))
    }

    @Test
    fun aNetworkRowGivesEachReasonThatApplies() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = NetworkListFragment.NetworkListAdapter(LayoutInflater.from(activity))
        fun reasons(status: NetworkAdapterStatus): String {
            val row = LayoutInflater.from(activity).inflate(R.layout.fb_row_info_two_lines, null)
            adapter.bindNetwork(row, status)
            return row.findViewById<TextView>(R.id.text_second_line).text.toString()
        }
        // A started network gets a plain `Started`. With several reasons, each one is marked ⦿ and
        // they are joined by newlines, credentials first. A missing permission alone reads
        // `Permissions missing`, with no marker.
        assertEquals("Started", reasons(status("A")))
        assertEquals("⦿ Credentials missing\n⦿ Failed to start", reasons(status("B", credentials = false, started = false)))
        assertEquals("Permissions missing", reasons(status("C", permissions = listOf("android.permission.CAMERA"))))
    }

    @Test
    fun thePlacementSearchKeepsEntriesMatchingEveryWord() {
        // Ad unit ids are id * 10 + index; for example, the Interstitial's Variant A and Variant B
        // get 10010 and 10011.
        fun entry(name: String, id: Int, type: Constants.AdType, vararg units: String) = NamedEntry(
            name, id, type, units.mapIndexed { i, unit -> TestSuiteAdUnit(id * 10 + i, unit, emptyList(), emptyList(), emptyList()) }, false
        )
        val all = listOf(
            entry("Banner", 1003, Constants.AdType.BANNER, "Top"),
            entry("Interstitial", 1001, Constants.AdType.INTERSTITIAL, "Variant A", "Variant B"),
            entry("Rewarded", 1002, Constants.AdType.REWARDED, "Main")
        )
        var found: List<String> = emptyList()
        val listener = PlacementListListener { result -> found = result.map { it.name } }
        fun search(query: String): List<String> {
            // The task runs on the test thread and is given the main-looper handler; idling runs
            // anything it posted there before `found` is read.
            PlacementFilter.FilterTask(all, query, listener, Handler(Looper.getMainLooper())).run()
            shadowOf(Looper.getMainLooper()).idle()
            return found
        }
        // `variant` matches the Interstitial's unit names and `1001` its id, so every word matches
        // the same entry, and `REWARDED main` shows that case is ignored. In `banner 1002` each
        // word matches a different entry, so nothing is kept, and an empty query keeps every entry
        // in input order.
        assertEquals(listOf("Interstitial"), search("variant 1001"))
        assertEquals(listOf("Rewarded"), search("REWARDED main"))
        assertEquals(emptyList<String>(), search("banner 1002"))
        assertEquals(listOf("Banner", "Interstitial", "Rewarded"), search(""))
    }
}
