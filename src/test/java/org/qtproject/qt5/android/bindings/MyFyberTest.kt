package org.qtproject.qt5.android.bindings

import org.json.JSONObject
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
        // every network's instance of MyFyber's interstitial placement (1001) in the ad-server stand-in's data
        val placements = JSONObject(AdServer::class.java.getResource("/adserver.json")!!.readText())
            .getJSONObject("apps").getJSONObject("120001").getJSONArray("placements")
        val instances = (0 until placements.length()).map { placements.getJSONObject(it) }.first { it.getInt("id") == 1001 }
            .getJSONArray("ad_units").getJSONObject(0).getJSONArray("instances")
        val ids = (0 until instances.length()).map { instances.getJSONObject(it).getString("instance_id") }
        try {
            QtHost(out).run(BufferedReader(StringReader(
                ids.joinToString("") { "fill $it off\n" } + "auction 10011 nofill\nMyFyber.initAds\nsleep 10000\n" +
                    "wait 59000\nsleep 2000\nwait 1000\nsleep 10000\n"
            )))
        } finally {
            AdServer.answer("10011", "auto")
            ids.forEach { StandInAds.setFill(it, true) }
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
