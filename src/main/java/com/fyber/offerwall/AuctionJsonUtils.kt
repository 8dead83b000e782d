/*
 * Builds the JSON arrays that describe an auction request: the mediation waterfall's per-network
 * outcomes, the programmatic network entries and per-session user activity for one ad type. Each
 * function builds a fresh array, fills it from its input and returns it; no state is shared
 * between calls. The two bid converters catch any Throwable, log it and return the entries added
 * before the failure. sessionsToJson has no such guard, so its errors reach the caller.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import org.json.JSONArray
import org.json.JSONObject

object AuctionJsonUtils {

    /**
     * Extract json from [waterfallAuditResult]
     */
    @JvmStatic
    fun mediationBidsToJson(waterfallAuditResult: WaterfallAuditResult): JSONArray {
        val bids = JSONArray()

        try {
            // The winner is matched against each result with ==, and only a match gets "winner":
            // true.
            val winner = waterfallAuditResult.winner

            // exclude not requested fetches
            waterfallAuditResult.networkResults
                .filterNot {
                    // Results whose failure is NOT_YET_REQUESTED are dropped before indexing, so
                    // rank counts only requested networks. Results with a null fetchFailure pass
                    // this filter.
                    it.fetchResult.fetchFailure?.errorType == RequestFailure.NOT_YET_REQUESTED
                }
                // add every remaining result that has an outcome, ranked by position
                .forEachIndexed { index, result ->
                    val rank = index + 1
                    val network = result.networkModel

                    // Success maps to "fill". A missing failure or SKIPPED maps to null, which
                    // leaves the result out. Any failure type not listed maps to "no_fill".
                    val outcome = if (result.fetchResult.isSuccess) {
                        "fill"
                    } else {
                        val fetchFailure = result.fetchResult.fetchFailure
                        if (fetchFailure == null) {
                            null
                        } else {
                            when (fetchFailure.errorType) {
                                RequestFailure.TIMEOUT -> "timeout"
                                RequestFailure.CAPPED -> "capped"
                                RequestFailure.SKIPPED -> null
                                RequestFailure.BAD_CREDENTIALS,
                                RequestFailure.ADAPTER_NOT_STARTED,
                                RequestFailure.UNSUPPORTED_AD_TYPE -> "adapter_failure"
                                else -> "no_fill"
                            }
                        }
                    }

                    // A null or empty outcome writes no entry for this network, but it still uses
                    // up a rank.
                    if (!outcome.isNullOrEmpty()) {
                        val bidObject = JSONObject().apply {
                            put("request_outcome", outcome)

                            if (result == winner) {
                                put("winner", true)
                            }

                            put("placement_id", network.instanceId)

                            // add extra data
                            val extraInstanceData = result.extraInstanceData
                            val fullInstanceData =
                                if (extraInstanceData == null) {
                                    network.instanceData
                                } else {
                                    // Map plus keeps both key sets, and on a duplicate key the
                                    // value from extraInstanceData wins.
                                    network.instanceData + extraInstanceData
                                }

                            val instanceData = JSONObject(fullInstanceData)
                            put("instance_data", instanceData)
                            put("rank", rank)
                        }

                        bids.put(bidObject)
                    }
                }
        } catch (t: Throwable) {
            // Because the catch wraps the whole loop, one bad result stops every later result from
            // being added.
            Logger.error("AuctionRequestBody - Error when converting mediation bids to json", t)
        }

        return bids
    }

    @JvmStatic
    fun programmaticBidsToJson(programmaticInfos: List<ProgrammaticNetworkInfo?>): JSONArray {
        val pmn = JSONArray()

        try {
            // An entry is written only when the info is non-null, its name and placement are
            // non-empty and appId is non-null. The session id is optional and is added only when
            // non-empty.
            programmaticInfos.forEach { info ->
                if (info != null &&
                    !info.programmaticName.isNullOrEmpty() &&
                    !info.placementId.isNullOrEmpty() &&
                    info.appId != null
                ) {
                    val bidObject = JSONObject().apply {
                        put("pmn_id", info.programmaticName)
                        put("pmn_app_id", info.appId)
                        put("pmn_placement", info.placementId)
                        if (!info.sessionId.isNullOrEmpty()) {
                            put("pmn_session", info.sessionId)
                        }
                        put("instance_data", JSONObject(info.instanceData))
                    }
                    pmn.put(bidObject)
                } else {
                    // Skipped entries are only logged at debug level and leave no trace in the
                    // returned array.
                    Logger.debug("AuctionRequestBody - Skipping network, " +
                            "as it has missing compulsory fields - $info")
                }
            }
        } catch (t: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting programmatic bids to json", t)
        }

        return pmn
    }

    /**
     * Extract json from [userSessionTracker]
     */
    @JvmStatic
    fun sessionsToJson(
        userSessionTracker: UserSessionTracker,
        adType: Constants.AdType,
        programmaticTimeNowSec: Long
    ): JSONArray {
        // Writes one object per session, in the order allSessions gives them. Impressions and
        // clicks are filtered by adType, while age is measured against the programmatic clock
        // value the caller passes in.
        return JSONArray().apply {
            userSessionTracker.allSessions.forEach {
                put(
                    JSONObject().apply {
                        put("age", it.getAge(programmaticTimeNowSec))
                        put("dur", it.getDuration())
                        put("imp", it.impressionsFor(adType))
                        put("cli", it.clicksFor(adType))
                        put(
                            "com",
                            if (adType == Constants.AdType.REWARDED) {
                                it.getCompletions()
                            } else {
                                0
                            }
                        )
                    }
                )
            }
        }
    }
}
