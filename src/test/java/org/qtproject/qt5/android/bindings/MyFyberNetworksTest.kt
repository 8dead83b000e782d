package org.qtproject.qt5.android.bindings

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.QtHost
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader

/** Vungle, Mintegral and Verve (HyBid) through MyFyber, driven as the Qt side drives it. */
@RunWith(RobolectricTestRunner::class)
class MyFyberNetworksTest {
    /** The host's lines for [input]; the fills it turns off are turned back on after. */
    private fun host(input: String): String {
        val bytes = ByteArrayOutputStream()
        val out = PrintStream(bytes, true)
        QtHost.startStandIns(out)
        try {
            QtHost(out).run(BufferedReader(StringReader("MyFyber.initAds\nsleep 8000\n$input")))
        } finally {
            Regex("fill (\\S+) off").findAll(input).forEach { StandInAds.setFill(it.groupValues[1], true) }
        }
        return bytes.toString()
    }

    /** Turns off every instance of MyFyber's placements in the ad server's data but [network]'s. */
    private fun only(network: String): String {
        val placements = JSONObject(File("stubs/host/adserver.json").readText())
            .getJSONObject("apps").getJSONObject("120001").getJSONArray("placements")
        val lines = StringBuilder()
        for (p in 0 until 3) {
            val instances = placements.getJSONObject(p).getJSONArray("ad_units").getJSONObject(0).getJSONArray("instances")
            for (i in 0 until instances.length()) {
                val instance = instances.getJSONObject(i)
                if (instance.getString("network_name") !in listOf(network, "FyberMarketplace")) {
                    lines.append("fill ").append(instance.getString("instance_id")).append(" off\n")
                }
            }
        }
        return lines.toString()
    }

    private fun assertHas(text: String, vararg lines: String) = lines.forEach { assertTrue("no \"$it\" in\n$text", text.contains(it)) }

    @Test
    fun eachNetworkStartsWithItsNameAndVersion() {
        assertHas(host(""), "onNetworkStarted (Vungle,6.12.1)", "onNetworkStarted (Mintegral,16.5.21)", "onNetworkStarted (Verve,2.21.0)")
    }
}
