/*
 * Builds one status record per network adapter for reporting, and converts nested maps and
 * collections into org.json values. Each adapter that has a repository entry gets a record that
 * combines the repository's checks (permissions, credentials, SDK version) with ad-type
 * capabilities turned into short codes, transparency metadata, screenshot policy and one cleartext
 * check shared by all adapters. The boosted flag chooses the programmatic record, which also
 * carries initialization state. toJson and toJsonValue call each other to walk nested structures.
 */
package com.fyber.offerwall

import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository

import java.util.EnumSet

import org.json.JSONArray
import org.json.JSONObject

internal object AdapterStatusReporter {

    /**
     * Adapters keep their input order, and any adapter without a repository entry is left out. A
     * null adapter list returns an empty list.
     */
    fun buildAdapterStatuses(
        adapters: List<NetworkAdapter>?,
        adapterStatusRepository: AdapterStatusRepository,
        boosted: Boolean
    ): List<AdapterStatus> {
        val list: MutableList<AdapterStatus> = ArrayList()
        if (adapters == null) {
            return emptyList()
        }

        // Checked once per call against the loopback address, and the same value is copied into
        // every record as areAllSystemDepsSatisfied.
        val hasCleartextAllowed = FairBidHttpUtils.isCleartextPermitted("127.0.0.1")

        for (adapter in adapters) {
            val adapterName = adapter.marketingName
            val adapterStatus =
                adapterStatusRepository.forName(adapterName)
            // Each of the three reportable formats is kept when the transparency metadata supports
            // it for this network. The survivors are then coded, for example INTERSTITIAL and
            // REWARDED become ["INT", "RW"].
            val supportedAdTypes = setOf(INTERSTITIAL, BANNER, REWARDED).filter {
                AdTransparency.metadata.forNetworkAndFormat(
                    adapter.network,
                    it
                )
            }.map(::adTypeCode)

            // Same filtering as above, but driven by whether the screenshot policy for this
            // network and format is enabled.
            val supportedScreenShotsAdTypes = setOf(INTERSTITIAL, BANNER, REWARDED).filter {
                AdTransparency.screenshots.policyFor(adapter.network, it).enabled
            }.map(::adTypeCode)

            if (adapterStatus != null) {
                list.add(if (boosted) {
                    adapter.run {
                        val hasProgrammaticAdTypes =
                            (adapter is ProgrammaticNetworkAdapter)
                        // An adapter counts as started only when it is initialized and its started
                        // flag has completed with true. A flag that has not resolved yet counts as
                        // false.
                        val isStarted = (isInitialized &&
                                adapterStarted.getOrDefault(false))
                        // In the version, each "?" becomes "n/a", so a version of "?" is reported
                        // as "n/a". Programmatic ad types are filled only for
                        // ProgrammaticNetworkAdapter and are null otherwise.
                        ProgrammaticAdapterStatus(
                            adTypes = allAdTypeCapabilities.adTypeCodes(),
                            programmaticAdTypes =
                            if (hasProgrammaticAdTypes) (adapter as ProgrammaticNetworkAdapter).allProgrammaticAdTypeCapabilities.adTypeCodes()
                            else null,
                            hasRequiredPermissions = adapterStatus.missingActivities.isEmpty(),
                            isEnabled = adapterStatus.isEnabled,
                            isSdkSupported = adapterStatus.isSdkSupported,
                            hasRequiredCredentials = adapterStatus.hasRequiredCredentials,
                            networkCanonicalName = canonicalName,
                            hasEnoughConfig = !adapterStatus.hasBlockingIssues(),
                            areAllSystemDepsSatisfied = hasCleartextAllowed,
                            networkMarketingVersion = marketingVersionSafely.replace(
                                "?",
                                "n/a"
                            ),
                            isInitializationCompleted = isStarted,
                            supportedAdTypes = supportedAdTypes,
                            screenShotsAdTypes = supportedScreenShotsAdTypes,
                            minimumNetworkSdkVersion = adapterStatus.minimumSupportedVersion,
                            isInstalledNetworkSdkBelowMinimumVersion = adapterStatus.isBelowMinimumVersion()
                                .booleanValue
                        )
                    }
                } else {
                    adapter.run {
                        // Holds the same fields as the boosted record except
                        // isInitializationCompleted.
                        AdapterStatus(
                            adTypes = allAdTypeCapabilities.adTypeCodes(),
                            programmaticAdTypes =
                            if (adapter is ProgrammaticNetworkAdapter) adapter.allProgrammaticAdTypeCapabilities.adTypeCodes()
                            else null,
                            hasRequiredPermissions =
                            adapterStatus.missingActivities.isEmpty(),
                            isEnabled = adapterStatus.isEnabled,
                            isSdkSupported = adapterStatus.isSdkSupported,
                            hasRequiredCredentials = adapterStatus.hasRequiredCredentials,
                            networkCanonicalName = canonicalName,
                            hasEnoughConfig = !adapterStatus.hasBlockingIssues(),
                            areAllSystemDepsSatisfied = hasCleartextAllowed,
                            networkMarketingVersion = marketingVersionSafely.replace(
                                "?",
                                "n/a"
                            ),
                            supportedAdTypes = supportedAdTypes,
                            screenShotsAdTypes = supportedScreenShotsAdTypes,
                            minimumNetworkSdkVersion = adapterStatus.minimumSupportedVersion,
                            isInstalledNetworkSdkBelowMinimumVersion = adapterStatus.isBelowMinimumVersion()
                                .booleanValue
                        )
                    }
                }
                )
            }
        }

        return list
    }

    /**
     * The list is pre-sized to the set and follows EnumSet iteration order, which is enum
     * declaration order. Any type without a code makes adTypeCode throw.
     */
    fun EnumSet<Constants.AdType>.adTypeCodes(): ArrayList<String> =
        ArrayList<String>(size).apply {
            this@adTypeCodes.forEach { add(adTypeCode(it)) }
        }

    /**
     * Only these three formats have codes; any other ad type throws IllegalArgumentException.
     */
    fun adTypeCode(adType: Constants.AdType): String =
        when (adType) {
            INTERSTITIAL -> "INT"
            REWARDED -> "RW"
            BANNER -> "BAN"
            else -> throw IllegalArgumentException("Unsupported ad format to report: $adType")
        }

    /**
     * Each value goes through toJsonValue, so nested maps and collections become nested JSON. For
     * example, mapOf("a" to listOf(1, null)) becomes {"a":[1,null]}.
     */
    @JvmStatic
    fun toJson(map: Map<String, *>): JSONObject =
        JSONObject().also { jo ->
            map.forEach { jo.put(it.key, it.value.toJsonValue()) }
        }

    @Suppress("UNCHECKED_CAST")
    fun Any?.toJsonValue(): Any =
        when (this) {
            null -> JSONObject.NULL
            is Map<*, *> -> toJson(this as Map<String, *>)
            is Collection<*> -> JSONArray().apply { this@toJsonValue.forEach { put(it.toJsonValue()) } }
            else -> this
        }
}
