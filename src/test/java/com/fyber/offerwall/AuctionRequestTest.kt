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
     * From the app's calls: the interstitial's auction answers with the waterfall winner, a later
     * one (after consent is revoked, which it carries) with no fill, then with a body that is not
     * JSON, each reported with its own event while the waterfall still serves; the rewarded one
     * answers with an exchange bid that the marketplace loads.
     */
    @Test
    fun eachAuctionAnswerEndsAsItSaysAndCarriesTheConsent() {
        val bytes = ByteArrayOutputStream()
        val out = PrintStream(bytes, true)
        val base = AdServer.start(out)
        System.setProperty("fairbid.config.endpoint", "$base/config")
        System.setProperty("fairbid.events.endpoint", "$base/event")
        System.setProperty("fairbid.exchange.endpoint", "$base/auction")
        try {
            QtHost(out).run(BufferedReader(StringReader(
                """
                MyFyber.initAds
                sleep 4000
                MyFyber.revokePersonalizedAdsPermission
                auction 10011 nofill
                MyQtActivity.showInterstitial
                sleep 4000
                auction 10011 badjson
                MyQtActivity.showInterstitial
                sleep 4000
                MyFyber.requestFyberRewarded
                sleep 4000
                """.trimIndent()
            )))
        } finally {
            AdServer.answer("10011", "auto")
        }
        val lines = bytes.toString().lines()
        fun after(text: String) = lines.dropWhile { !it.contains(text) }.drop(1)
        fun event(id: Int, from: List<String>) = from.any { it.startsWith("[ad-server] POST /event event $id ") }

        assertTrue(lines.any { it.contains("unit=10011") && it.endsWith("-> 200 mediation winner Interstitial_Android 1.5") })
        assertTrue(event(EventType.AUCTION_TMN_FILL_RESPONSE.code, lines))
        val noFill = after("unit=10011 gdpr=false lgpd=false answered nofill -> 204")
        assertTrue(event(EventType.AUCTION_NO_FILL.code, noFill))
        val badJson = after("answered badjson -> 200 bad JSON")
        assertTrue(event(EventType.AUCTION_INVALID_RESPONSE_ERROR.code, badJson))
        assertTrue(badJson.contains("setAppProperty_Bool adInterstitialAvailable true"))
        val exchange = after("unit=10021 gdpr=false lgpd=false bids=[Rewarded_Android:fill] -> 200 exchange bid 3.0")
        assertTrue(exchange.contains("setAppProperty_Bool adRewardedAvailable true"))
    }
}
