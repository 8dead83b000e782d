package org.qtproject.qt5.android.bindings

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.qtproject.qt5.android.host.AdServer

/** The instance ids of app 120001's ad units in the ad-server stand-in's data, for host `fill` lines. */
internal object StandInInstances {
    /**
     * Parsed once, on first use, from the same adserver.json resource the ad server loads. A
     * missing resource throws at the !!.
     */
    val adUnits: Map<String, List<String>> by lazy {
        val data = JSONObject(AdServer::class.java.getResourceAsStream("/adserver.json")!!.readBytes().toString(Charsets.UTF_8))
        val placements = data.getJSONObject("apps").getJSONObject("120001").getJSONArray("placements")
        (0 until placements.length()).flatMap { i ->
            val units = placements.getJSONObject(i).getJSONArray("ad_units")
            (0 until units.length()).map { j ->
                val instances = units.getJSONObject(j).getJSONArray("instances")
                // Keys are ad unit ids across all placements. If an id repeats, toMap keeps the
                // last list.
                units.getJSONObject(j).getString("id") to (0 until instances.length()).map { instances.getJSONObject(it).getString("instance_id") }
            }
        }.toMap()
    }

    /** Host lines that leave [instance] the only one of [unit] that fills (or bids). */
    fun only(unit: String, instance: String) =
        adUnits.getValue(unit).joinToString("") { "fill $it ${if (it == instance) "on" else "off"}\n" }
}

/** [parts] occur in [text] in this order, each after the one before. */
internal fun assertInOrder(text: String, vararg parts: String) {
    // The search restarts after the end of each match, so parts cannot overlap. With "abab", parts
    // "ab","ab" pass, but "aba","ba" fail because the search resumes at 3.
    var at = 0
    for (part in parts) {
        val found = text.indexOf(part, at)
        assertTrue("\"$part\" after position $at in:\n$text", found >= 0)
        at = found + part.length
    }
}
