/*
 * Checks that an ad-unit frequency cap counts only the impressions in past_impressions that belong
 * to its own ad unit and fall inside its interval.
 */
package com.fyber.offerwall

import android.content.ContentValues
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrequencyCapperTest {
    @Test
    fun capsCountTheStoredImpressionsOfTheirWindow() {
        val capper = FrequencyCapper(RuntimeEnvironment.getApplication())
        // Timestamps are stored in seconds, the same unit as the 3600-second interval in the cap
        // JSON.
        val now = System.currentTimeMillis() / 1000
        capper.dbHelper.writableDatabase.use { db ->
            for (time in listOf(now - 10, now - 20, now - 7200)) {
                db.insert("past_impressions", null, ContentValues().apply {
                    put("placement_id", 1001); put("ad_unit_id", 10011); put("network_id", 7); put("timestamp", time)
                })
            }
        }
        val caps = { limit: Int -> FrequencyCap.fromJsonArray(
            JSONArray("""[{"limit": $limit, "interval": 3600}]"""), FrequencyCapper.Scope.AD_UNIT) }
        // the impression two hours ago is outside the hour
        assertEquals(listOf(true, false), listOf(2, 3).map { caps(it).single().isCapped(10011, capper) })
        // Ad unit 10012 has no stored rows, so even a limit of 1 is not reached.
        assertEquals(false, caps(1).single().isCapped(10012, capper))
    }
}
