package com.fyber.offerwall

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.qtproject.qt5.android.host.QtHost
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class AuctionRequestTest {
    /**
     * From the app's calls, with consent revoked (which the auctions carry): the interstitial's
     * auction answers with no fill, then with a body that is not JSON, each reported by its own
     * event while the waterfall still serves, then with the waterfall winner; the rewarded one
     * answers with an exchange bid that the marketplace loads.
     */
    @Test
    fun eachAuctionAnswerEndsAsItSaysAndCarriesTheConsent() {
        val bytes = ByteArrayOutputStream()
        val out = PrintStream(bytes, true)
        QtHost.startStandIns(out)
        // Each answer: whatever is loaded is shown (its reload gets the answer), else a load gets it.
        val answer = { mode: String -> "auction 10011 $mode\nMyQtActivity.showInterstitial\nsleep 3000\nMyFyber.loadInterstitial\nsleep 3000\n" }
        try {
            QtHost(out).run(BufferedReader(StringReader(
                "MyFyber.initAds\nsleep 3000\nMyFyber.revokePersonalizedAdsPermission\n" +
                    answer("nofill") + answer("badjson") + answer("auto") + "MyFyber.requestFyberRewarded\nsleep 4000\n"
            )))
        } finally {
            // Puts unit 10011 back on the "auto" answer even when the run throws, so later runs do
            // not start on the last mode set here.
            AdServer.answer("10011", "auto")
        }
        val text = bytes.toString()
        val lines = text.lines()
        // Returns the lines after the first line holding every part. It is empty when no line
        // matches, so every check built on it then fails.
        fun after(vararg parts: String) = lines.dropWhile { line -> !parts.all { line.contains(it) } }.drop(1)
        // Matches a logged POST of event [id] within the given lines.
        fun event(id: Int, from: List<String>) = from.any { it.startsWith("[ad-server] POST /event event $id ") }

        // gdpr=false and lgpd=false are how the revoked consent shows in the auction request for
        // unit 10011.
        val noFill = after("unit=10011 gdpr=false lgpd=false answered nofill -> 204")
        assertTrue(text, event(EventType.AUCTION_NO_FILL.code, noFill))
        val badJson = after("answered badjson -> 200 bad JSON")
        assertTrue(text, event(EventType.AUCTION_INVALID_RESPONSE_ERROR.code, badJson))
        // Even after the bad JSON answer, the waterfall has filled and the app is told an
        // interstitial is available.
        assertTrue(text, badJson.contains("setAppProperty_Bool adInterstitialAvailable true"))
        val winner = after("unit=10011 gdpr=false lgpd=false bids=[Interstitial_Android:fill]", "-> 200 mediation winner Interstitial_Android 1.5")
        assertTrue(text, event(EventType.AUCTION_TMN_FILL_RESPONSE.code, winner))
        val exchange = after("unit=10021 gdpr=false lgpd=false bids=[Rewarded_Android:fill]", "-> 200 exchange bid 3.0")
        assertTrue(text, exchange.contains("setAppProperty_Bool adRewardedAvailable true"))
    }
}
