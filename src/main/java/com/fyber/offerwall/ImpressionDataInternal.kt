/*
 * Builds and holds the impression record reported for a shown ad. The factory reads the network
 * result, its network model and adapter, the device country and the current user session. It
 * derives price accuracy and optional instance id from the network type and returns either a full
 * record or an unavailable placeholder when the adapter is missing. The record itself is
 * immutable, always reports USD, and prints every field including the serialized JSON.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.Locale

internal class ImpressionDataInternal(
    override val netPayout: Double,
    override val priceAccuracy: ImpressionData.PriceAccuracy,
    override val demandSource: String?,
    override val renderingSdk: String,
    override val renderingSdkVersion: String,
    override val networkInstanceId: String?,
    override val placementType: PlacementType,
    override val countryCode: String?,
    override val impressionId: String,
    override val advertiserDomain: String?,
    override val creativeId: String?,
    override val campaignId: String?,
    override val impressionDepth: Int,
    override val variantId: String
) : ImpressionData {

    /**
     * Fixed for every impression; netPayout is therefore read as a USD amount.
     */
    override val currency: String = "USD"

    /**
     * Stateless, so the single FACTORY instance below can be shared.
     */
    class ImpressionDataFactory {

        fun create(
            networkResult: NetworkResult,
            netPayout: Double,
            userSessionTracker: UserSessionTracker
        ): ImpressionData {
            val networkModel = networkResult.networkModel
            val category = networkModel.networkType

            // Zero payout wins over the network type. For example, payout 0.0 gives UNDISCLOSED
            // whatever the type; payout 0.5 with networkType 1 gives PREDICTED; payout 0.5 with
            // networkType 2 gives PROGRAMMATIC.
            val priceAccuracy = when {
                netPayout == 0.0 -> ImpressionData.PriceAccuracy.UNDISCLOSED
                category == 1 -> ImpressionData.PriceAccuracy.PREDICTED
                else -> ImpressionData.PriceAccuracy.PROGRAMMATIC
            }

            val adType = networkModel.adType
            val networkAdapter = networkResult.networkAdapter
            // Without an adapter there is no rendering SDK name or version, so a placeholder is
            // returned with only the placement type filled from real data.
            if (networkAdapter == null) {
                Logger.warn("ImpressionDataInternal - the network result is incorrect: it's missing network adapter. Falling back to ImpressionDataUnavailable…")
                return ImpressionDataUnavailable(adType.placementType, 0, null, "0")
            }

            val demandSource = networkResult.demandSource
            val renderingSdk = networkAdapter.marketingName
            val renderingSdkVersion = networkAdapter.marketingVersion

            // The instance id is kept only when CategoryUtils.indexOf returns 0 or 1; any other
            // index reports null.
            val instanceId = when (CategoryUtils.indexOf(networkModel.networkType)) {
                0, 1 -> networkModel.instanceId
                else -> null
            }

            val placementType = adType.placementType

            // Reads the global SdkStarter context rather than one passed in, so the SDK must have
            // set that reference before create is called.
            val context = SdkStarter.contextReference.applicationContext
            // Null or empty ISO codes become null; "us" becomes "US". Locale.ROOT keeps the
            // uppercasing independent of the device language.
            val countryCode = Utils.getCountryIso(context)
                ?.takeIf { it.isNotEmpty() }
                ?.uppercase(Locale.ROOT)

            val impressionId = networkResult.impressionId
            val advertiserDomain = networkResult.advertiserDomain
            val creativeId = networkResult.creativeId
            val campaignId = networkResult.campaignId
            // Depth is the current session's impression count for this ad type, as reported at the
            // time create runs.
            val impressionDepth = userSessionTracker.currentSession.impressionsFor(adType)
            // Stringified so the variant id is never null.
            val variantId = networkModel.adUnitId.toString()

            return ImpressionDataInternal(
                netPayout,
                priceAccuracy,
                demandSource,
                renderingSdk,
                renderingSdkVersion,
                instanceId,
                placementType,
                countryCode,
                impressionId,
                advertiserDomain,
                creativeId,
                campaignId,
                impressionDepth,
                variantId
            )
        }
    }

    /**
     * jsonString is not declared here and comes from the ImpressionData interface.
     */
    override fun toString(): String {
        return "ImpressionDataInternal{" +
                "netPayout=" + netPayout +
                ", currency='" + currency + '\'' +
                ", priceAccuracy=" + priceAccuracy +
                ", demandSource='" + demandSource + '\'' +
                ", renderingSdk='" + renderingSdk + '\'' +
                ", renderingSdkVersion='" + renderingSdkVersion + '\'' +
                ", networkInstanceId='" + networkInstanceId + '\'' +
                ", placementType=" + placementType +
                ", countryCode='" + countryCode + '\'' +
                ", impressionId='" + impressionId + '\'' +
                ", advertiserDomain='" + advertiserDomain + '\'' +
                ", creativeId='" + creativeId + '\'' +
                ", campaignId='" + campaignId + '\'' +
                ", impressionDepth=" + impressionDepth +
                ", variantId='" + variantId + '\'' +
                ", jsonString='" + jsonString + '\'' +
                '}'
    }

    companion object {
        /**
         * Shared entry point used instead of constructing factories.
         */
        val FACTORY = ImpressionDataFactory()
    }
}
