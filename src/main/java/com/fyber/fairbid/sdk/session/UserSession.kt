/*
 * Records one session's start and end in seconds, per-ad-type impression and click counts and a
 * completion total, with reads and writes synchronized on the session. toJson and fromJson
 * round-trip it through flat keys such as imp_<TYPE> and cli_<TYPE>.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Constants
import org.json.JSONObject
import java.util.EnumMap

/** One app session: when it started, how long it lasted and the ads shown, clicked and completed. */
class UserSession(val startSeconds: Long) {
    @Volatile
    var endSeconds: Long = startSeconds
    /**
     * Holds only ad types counted at least once; a type missing here reads as 0.
     */
    private val impressions = EnumMap<Constants.AdType, Int>(Constants.AdType::class.java)
    private val clicks = EnumMap<Constants.AdType, Int>(Constants.AdType::class.java)
    private var completions = 0

    /** Seconds from the session's start to [nowSeconds]. */
    fun getAge(nowSeconds: Long): Long = nowSeconds - startSeconds

    /**
     * endSeconds equals startSeconds until it is set, so a fresh session lasts 0.
     */
    fun getDuration(): Long = endSeconds - startSeconds

    @Synchronized
    fun impressionsFor(adType: Constants.AdType): Int = impressions[adType] ?: 0

    @Synchronized
    fun clicksFor(adType: Constants.AdType): Int = clicks[adType] ?: 0

    @Synchronized
    fun getCompletions(): Int = completions

    @Synchronized
    fun addImpression(adType: Constants.AdType) {
        // The lock is reentrant, so calling the synchronized impressionsFor here does not block.
        impressions[adType] = impressionsFor(adType) + 1
    }

    @Synchronized
    fun addClick(adType: Constants.AdType) {
        clicks[adType] = clicksFor(adType) + 1
    }

    @Synchronized
    fun addCompletion() {
        completions++
    }

    @Synchronized
    fun toJson(): JSONObject = JSONObject().apply {
        put("start", startSeconds)
        put("end", endSeconds)
        put("completions", completions)
        // Every ad type is written, even with zero counts, e.g. imp_BANNER: 0.
        Constants.AdType.values().forEach {
            put("imp_" + it.name, impressionsFor(it))
            put("cli_" + it.name, clicksFor(it))
        }
    }

    companion object {
        fun fromJson(json: JSONObject): UserSession = UserSession(json.optLong("start")).apply {
            // A missing end falls back to the start, giving a duration of 0.
            endSeconds = json.optLong("end", startSeconds)
            completions = json.optInt("completions")
            Constants.AdType.values().forEach {
                // Zero or missing counts stay out of the maps, and read back as 0 anyway.
                json.optInt("imp_" + it.name).takeIf { n -> n > 0 }?.let { n -> impressions[it] = n }
                json.optInt("cli_" + it.name).takeIf { n -> n > 0 }?.let { n -> clicks[it] = n }
            }
        }
    }
}
