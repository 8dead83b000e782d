/*
 * Runs a script through QtHost and checks, in the captured output, that an interstitial left
 * without fill is requested again by MyFyber's own retry timer. The output is cut at the two wait
 * lines, so each assertion looks at one stretch of time.
 */
package org.qtproject.qt5.android.bindings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.qtproject.qt5.android.host.QtHost
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class MyFyberTest {
    /** With no fill anywhere, onUnavailable reaches MyFyber, whose own timer requests the interstitial again a minute later. */
    @Test
    fun anInterstitialWithoutFillIsRequestedAgainByMyFybersRetryTimer() {
        val bytes = ByteArrayOutputStream()
        val out = PrintStream(bytes, true)
        QtHost.startStandIns(out)
        try {
            // No unit fills and auction 10011 gives no fill, so the first request ends in
            // onUnavailable. The next 59000 ms may start no request. The 1000 ms after that must
            // hold one retried start and one failure.
            QtHost(out).run(BufferedReader(StringReader(
                "fill all off\nauction 10011 nofill\nMyFyber.initAds\nsleep 10000\n" +
                    "wait 59000\nsleep 2000\nwait 1000\nsleep 10000\n"
            )))
        } finally {
            // AdServer.answer keeps its mode in a system property that outlives this test, so both
            // settings are put back even when the run throws.
            AdServer.answer("10011", "auto")
            StandInAds.setFill("all", true)
        }
        val text = bytes.toString()
        val parts = text.split("> wait 59000", "> wait 1000")
        fun count(part: String, what: String) = part.split(what).size - 1
        assertEquals(text, 1, count(parts[0], "onUnavailable -> Fyber  Interstitial"))
        assertEquals(text, 0, count(parts[1], "onRequestStart -> Fyber  Interstitial"))
        assertTrue(text, count(parts[2], "onRequestStart -> Fyber  Interstitial") == 1 &&
            count(parts[2], "onUnavailable -> Fyber  Interstitial") == 1)
    }
}
