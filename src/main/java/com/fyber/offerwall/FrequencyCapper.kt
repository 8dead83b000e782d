package com.fyber.offerwall

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fyber.fairbid.internal.Logger

/**
 * The impression store behind frequency caps: each shown impression is a `past_impressions` row
 * (placement, ad unit, network instance, time in seconds), counted per cap window.
 */
class FrequencyCapper(context: Context?) {
    /**
     * Version 1 is the only schema. The table is created the first time the database is opened.
     */
    val dbHelper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, DATABASE, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE past_impressions (id INTEGER PRIMARY KEY AUTOINCREMENT, placement_id INTEGER, " +
                    "ad_unit_id INTEGER, network_id INTEGER, timestamp INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** Which id a cap counts impressions by. */
    enum class Scope(val column: String) { PLACEMENT("placement_id"), AD_UNIT("ad_unit_id"), NETWORK("network_id") }

    /** The impressions of [id] (in [scope]) stored at or after [sinceSeconds]. */
    @Synchronized
    fun countImpressions(scope: Scope, id: Int, sinceSeconds: Long): Int =
        try {
            // use closes the database after each count, so no handle stays open between queries.
            dbHelper.readableDatabase.use { db ->
                db.rawQuery(
                    "SELECT COUNT(*) FROM past_impressions WHERE ${scope.column} = ? AND timestamp >= ?",
                    arrayOf(id.toString(), sinceSeconds.toString())
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
            }
        } catch (e: RuntimeException) {
            // A failed read counts as zero impressions, so the cap does not apply.
            Logger.error("FrequencyCapper - could not read the impressions", e)
            0
        }

    private companion object {
        const val DATABASE = "fairbid_impressions.db"
    }
}

/**
 * At most [limit] impressions per [intervalSeconds] (`frequency_caps` entries: `limit`,
 * `interval`).
 */
class FrequencyCap(private val limit: Int, private val intervalSeconds: Long, private val scope: FrequencyCapper.Scope) {
    fun isCapped(id: Int, capper: FrequencyCapper): Boolean {
        // With now at 10_000 s and an interval of 3600, impressions at or after 6_400 s count.
        // They are capped once that count reaches limit.
        val since = System.currentTimeMillis() / 1000L - intervalSeconds
        return capper.countImpressions(scope, id, since) >= limit
    }

    /**
     * An entry without "limit" gets Int.MAX_VALUE, which in effect never caps. An entry without
     * "interval" gets 0, which counts only impressions stored in the current second. Array items
     * that are not objects are skipped, and a null array gives no caps.
     */
    companion object {
        @JvmStatic
        fun fromJsonArray(json: org.json.JSONArray?, scope: FrequencyCapper.Scope): List<FrequencyCap> =
            (0 until (json?.length() ?: 0)).mapNotNull { i ->
                json!!.optJSONObject(i)?.let { FrequencyCap(it.optInt("limit", Int.MAX_VALUE), it.optLong("interval"), scope) }
            }
    }
}
