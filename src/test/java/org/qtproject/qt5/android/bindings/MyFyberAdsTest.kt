/*
 * Runs one scripted session of the Qt host, captures everything it prints, and lets each test
 * check a slice of that text. The first test to read the session starts it; every later test
 * reuses the same string, so the tests never change the ads state. The slices are cut by `part`
 * between the echoed input lines ("> " plus the line). The script drives the interstitial and
 * rewarded show, click and close steps, then the banner's click, a refresh, hiding, and refreshes
 * with every fill off.
 */
package org.qtproject.qt5.android.bindings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.QtHost
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader

/**
 * MyFyber's ads clicked and closed from the host, and its banner refreshing. MyFyber and the SDK
 * start once per process, so the tests read the parts of one host session.
 */
@RunWith(RobolectricTestRunner::class)
class MyFyberAdsTest {
    companion object {
        private val session: String by lazy {
            val bytes = ByteArrayOutputStream()
            // Autoflush is on, so each println reaches `bytes` at once and nothing stays buffered
            // when `bytes.toString()` is read.
            val out = PrintStream(bytes, true)
            QtHost.startStandIns(out)
            try {
                // `trimIndent` removes the common indentation, so every script line reaches the
                // host with no leading spaces and matches the "> $from\n" searches in `part`.
                QtHost(out).run(BufferedReader(StringReader(
                    """
                    MyQtActivity.requestPersonalizedAdsPermission
                    MyQtActivity.requestRewarded
                    MyQtActivity.requestBanner
                    sleep 12000
                    MyQtActivity.showInterstitial
                    sleep 2000
                    click
                    sleep 1000
                    close
                    sleep 3000
                    MyQtActivity.showRewarded
                    sleep 2000
                    click
                    sleep 1000
                    close
                    sleep 2000
                    MyQtActivity.showBannerAd true 10 20 320 50
                    sleep 2000
                    click
                    sleep 500
                    wait 30000
                    sleep 4000
                    MyQtActivity.showBannerAd false 10 20 320 50
                    wait 30000
                    sleep 2000
                    fill all off
                    MyQtActivity.showBannerAd true 10 20 320 50
                    sleep 1000
                    wait 30000
                    sleep 3000
                    wait 30000
                    sleep 3000
                    wait 30000
                    sleep 3000
                    wait 30000
                    sleep 2000
                    """.trimIndent()
                )))
            } finally {
                // This runs even if the host throws, so the script's "fill all off" never leaves
                // every fill turned off for whatever runs next in the process.
                StandInAds.setFill("all", true)
            }
            // The stream used autoflush, so all output is already in `bytes` when it is read here.
            bytes.toString()
        }

        /** The output from input line [from] (its n-th occurrence) to the next [to]. */
        private fun part(from: String, to: String, n: Int = 1): String {
            // Starting at -1 makes the first search begin at index 0.
            var start = -1
            // Each search starts just past the previous match, so n = 3 finds the third echoed
            // line. If `from` is never found, `start` is -1 and `substring` throws, which fails
            // the test.
            repeat(n) { start = session.indexOf("> $from\n", start + 1) }
            // Searching after `start` keeps `to` from matching the `from` line itself. A `to` that
            // never occurs, such as "no such line", takes the slice to the end of the session.
            val end = session.indexOf("> $to\n", start + 1)
            // The slice includes the `from` echo and stops just before the `to` echo.
            return session.substring(start, if (end < 0) session.length else end)
        }
    }

    @Test
    fun interstitialAndRewardedStayOpenUntilClosedAndTheirClicksAreTrackedAndReported() {
        val interstitial = part("MyQtActivity.showInterstitial", "MyQtActivity.showRewarded")
        assertInOrder(interstitial, "onShow -> Fyber  Interstitial", "> click", "clicked UnityAds Interstitial_Android",
            "onAdClicked -> Fyber  Interstitial", "> close", "onHide -> Fyber  Interstitial")
        // The JUnit message is the whole slice, so a failure prints what the host actually wrote.
        assertTrue(interstitial, "GET /track/auction/click?placement=1001" in interstitial && "event 2330" in interstitial)

        val rewarded = part("MyQtActivity.showRewarded", "MyQtActivity.showBannerAd true 10 20 320 50")
        assertInOrder(rewarded, "onShow -> Fyber Rewarded", "> click", "clicked Marketplace rewarded 1002",
            "onAdClicked -> Fyber Rewarded", "> close", "onCompletion (true) -> Fyber  Rewarded", "onAdHidden -> Fyber Rewarded")
        // Focus must be reported lost after the click and before the close.
        assertInOrder(rewarded, "onAdClicked -> Fyber Rewarded", "setAppProperty_Bool appHasFocus false", "> close")
        for (url in listOf("/track/auction/click?placement=1002", "/track/exchange/click?placement=1002", "event 2330")) {
            assertTrue(url, url in rewarded)
        }
    }

    @Test
    fun eachShownAdsRevenueReachesFirebaseWithItsFormatUnitAndPayout() {
        val interstitial = part("MyQtActivity.showInterstitial", "MyQtActivity.showRewarded")
        // `first` throws if no impression line exists, which fails the test.
        val impression = interstitial.lines().first { "logEvent ad_impression" in it }
        // All four values are checked on the same line, so they must belong to one impression
        // event.
        for (value in listOf("ad_format=INTERSTITIAL", "ad_unit_name=Interstitial_Android", "value=1.5", "currency=USD")) {
            assertTrue(impression, value in impression)
        }
        val rewarded = part("MyQtActivity.showRewarded", "MyQtActivity.showBannerAd true 10 20 320 50")
        // Format and payout must sit together on one line of the rewarded slice.
        assertTrue(rewarded, rewarded.lines().any { "logEvent ad_impression" in it && "ad_format=REWARDED" in it && "value=3.0" in it })
    }

    @Test
    fun theBannerOnScreenIsClicked() {
        // The script has three clicks: interstitial, rewarded, then banner. The third "> click" is
        // the banner's, and the slice runs up to the first "wait 30000" right after it.
        val banner = part("click", "wait 30000", 3)
        assertInOrder(banner, "clicked banner UnityAds banner Banner_Android", "onAdClicked -> Fyber Banner")
        // This is the same event number the interstitial and rewarded click checks look for.
        assertTrue(banner, "event 2330" in banner)
    }

    @Test
    fun theShownBannerRefreshesOnTheConfiguredIntervalWithoutASecondLoad() {
        // The slice is the first 30-second wait and the sleep after it, up to the hide.
        val refresh = part("wait 30000", "MyQtActivity.showBannerAd false 10 20 320 50")
        assertInOrder(refresh, "POST /auction app=120001 placement=1003", "BannerView - placement 1003 shows UnityAds banner Banner_Android",
            "onAdDisplayed -> Fyber Banner")
        assertTrue(refresh, "event 2420" in refresh)
        // A refresh must show the new banner without firing another `onAdLoaded`.
        assertFalse(refresh, "onAdLoaded" in refresh)
    }

    @Test
    fun aHiddenBannerDoesNotRefresh() {
        // The slice is the second wait, during which the banner is hidden.
        val hidden = part("MyQtActivity.showBannerAd false 10 20 320 50", "fill all off")
        assertTrue(hidden, "Banner.hide -> Fyber Banner" in hidden)
        assertFalse(hidden, "placement=1003" in hidden || "load banner" in hidden)
    }

    @Test
    fun refreshesWithoutFillAreReportedUntilTheLimitStopsThem() {
        val noFill = part("fill all off", "no such line")
        // Splitting on the event gives one more piece than it has matches, so exactly three
        // no-fill reports must follow "fill all off". There are four waits after it, so the fourth
        // is expected to send no report.
        assertEquals(noFill, 3, noFill.split("POST /event event 2430").size - 1)
        assertTrue(noFill, "banner 1003 stops refreshing after 3 refreshes without fill" in noFill)
        assertFalse(noFill, "onAdDisplayFailed" in noFill)
        // The sixth "> wait 30000" is the last one in the script, which comes after the three
        // refreshes without fill, so this slice runs to the end of the session.
        val afterTheLimit = part("wait 30000", "no such line", 6)
        assertFalse(afterTheLimit, "load banner" in afterTheLimit)
    }
}
