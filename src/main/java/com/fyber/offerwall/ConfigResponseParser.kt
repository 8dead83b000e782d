/*
 * Turns the server's configuration JSON into typed objects: SDK-wide settings, per-network
 * settings, placements, adapter configurations, exchange data and ad transparency settings.
 * parseFullConfig builds the SDK configuration first, because each network configuration takes it
 * as a fallback through applyConfigurations, and placements are then built from both. The
 * "networks" array is read once and parsed twice, for network settings and for adapter
 * configurations. Lookups use opt calls, so a missing section yields null or a default rather than
 * an exception.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration.AdapterConfigurationError
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.offerwall.ConfigMap.ConfigFallbackException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class to parse configuration responses from the server
 */
object ConfigResponseParser {

    /**
     * Result of parseFullConfig; placements are keyed by the Int ids that Placement.fromJsonArray
     * returns.
     */
    data class FullConfig(
            val sdkConfig: SdkConfiguration,
            val networksConfiguration: NetworksConfiguration,
            val exchangeData: Map<String, Any?>,
            val reportActiveUserUrl: String?,
            val adapterConfigurations: List<AdapterConfiguration>,
            val placements: Map<Int, Placement>,
            val adTransparencyConfiguration: AdTransparencyConfiguration,
            val testSuitePopupEnabled: Boolean
    )

    /**
     * Holds only exchange data, the active-user URL, placements and ad transparency, with no SDK,
     * network or adapter settings.
     */
    data class RefreshedConfig(
            val exchangeData: Map<String, Any?>,
            val reportActiveUserUrl: String?,
            val placements: Map<Int, Placement>,
            val adTransparencyConfiguration: AdTransparencyConfiguration
    )

    /**
     * Parses the given configuration JSON object
     *
     * @param jsonResponse The JSON object containing the config as returned by the server
     */
    @JvmStatic
    fun parseFullConfig(jsonResponse: JSONObject): FullConfig {
        /**
         * A missing or non-object "sdk_configuration" becomes an empty object, so every later
         * lookup returns null or its default instead of failing.
         */
        val sdkConf = jsonResponse.optJSONObject("sdk_configuration") ?: JSONObject()

        // SDK configuration
        val sdkConfig = SdkConfiguration()

        // User sessions
        val userSessions = sdkConf.optJSONObject("user_sessions")
        /**
         * The sub-object is passed as is and is null when the key is absent; the constructor has
         * to handle that case.
         */
        sdkConfig.put("user_sessions", UserSessionsConfiguration(userSessions))

        // Interstitial configuration
        val interstitialSessions = sdkConf.optJSONObject("interstitial")
        sdkConfig.put("interstitial", AdTypeConfiguration(interstitialSessions))

        // Rewarded configuration
        val rewardedSessions = sdkConf.optJSONObject("rewarded")
        sdkConfig.put("rewarded", AdTypeConfiguration(rewardedSessions))

        // Banner configuration
        val bannerSessions = sdkConf.optJSONObject("banner")
        val bannerConfiguration = BannerConfiguration(bannerSessions)
        /**
         * Only when a banner object exists, the raw refresh_no_fill_limit value, whatever its JSON
         * type, is stored in addition to what the constructor reads.
         */
        bannerSessions?.let {
            bannerConfiguration.put("refresh_no_fill_limit", it.opt("refresh_no_fill_limit"))
        }
        sdkConfig.put("banner", bannerConfiguration)

        // Events configuration
        val events = sdkConf.optJSONObject("events")
        /**
         * Starts empty and is stored even when "events" is absent.
         */
        val eventsConfig = EventsConfiguration()
        events?.let {
            // "enabled" is copied only when present, as its raw JSON value.
            it.opt("enabled")?.let { enabled ->
                eventsConfig.put("enabled", enabled)
            }
            val disabledEventsArray = it.optJSONArray("disabled_events")
            disabledEventsArray?.let { disabledEvents ->
                for (i in 0 until disabledEvents.length()) {
                    // Each disabled id is stored as its decimal string mapped to false, so [3, 7]
                    // gives keys "3" and "7"; an entry that optInt cannot read as an int yields 0
                    // and therefore key "0".
                    eventsConfig.put(disabledEvents.optInt(i).toString(), false)
                }
            }
        }
        sdkConfig.put("events", eventsConfig)

        // Start timeout
        if (sdkConf.has("start_timeout")) {
            // Stored only when present, so an absent timeout stays distinct from 0.
            sdkConfig.put("start_timeout", sdkConf.optLong("start_timeout"))
        }

        val networks = jsonResponse.optJSONArray("networks")

        /**
         * Network configurations get the finished SDK configuration.
         */
        val networkConfigurations = NetworksConfiguration(sdkConfig)
        networks?.let {
            for (i in 0 until it.length()) {
                // Non-object entries are skipped here, and so are entries whose name is missing or
                // empty.
                val networkObject = it.optJSONObject(i) ?: continue
                val name = networkObject.optString("name")
                    if (name.isNotEmpty()) {
                    val networkConfig = networkObject.optJSONObject("configuration")
                        ?: JSONObject()
                    // All three ad types get an entry keyed by the enum name, even when the
                    // sub-object is missing and null goes to AdConfigFactory.
                    val networkConf = NetworkConfiguration()
                    networkConf.put(Constants.AdType.INTERSTITIAL.name,
                        AdConfigFactory.create(networkConfig.optJSONObject("interstitial")))
                    networkConf.put(Constants.AdType.REWARDED.name,
                        AdConfigFactory.create(networkConfig.optJSONObject("rewarded")))
                    networkConf.put(Constants.AdType.BANNER.name,
                        AdConfigFactory.create(networkConfig.optJSONObject("banner")))
                    if (networkConfig.has("start_timeout")) {
                        networkConf.put("start_timeout", networkConfig.optLong("start_timeout"))
                    }

                    try {
                        // Runs after the network's own values are in place; a
                        // ConfigFallbackException is only logged, and the network is still added,
                        // just without SDK fallback.
                        networkConf.applyConfigurations(sdkConfig)
                    } catch (e: ConfigFallbackException) {
                        Logger.debug("Network %s will not have fallback to SDK configurations", name)
                    }

                    networkConfigurations.put(name, networkConf)
                }
            }
        }

        // Placements

        val placements = jsonResponse.optJSONArray("placements")

        /**
         * Runs last among the config steps because it needs both the SDK and network
         * configurations; the placements array may be null.
         */
        val placementsList = Placement.fromJsonArray(placements, sdkConfig, networkConfigurations)

        // Adapters
        val adapterConfigurations = parseAdaptersConfigurations(networks)

        // Exchange data
        val exchangeData = jsonResponse.optJSONObject("exchange_data")
        /**
         * exchangeData is null when the key is missing or not an object.
         */
        val exchangeDataMap = Utils.createMapFromJsonObject(exchangeData)

        // Active user report URL, null when blank
        val reportActiveUserUrl = jsonResponse.optString("report_active_user_url", "").takeIf { it.isNotBlank() }

        val adTransparencyConfiguration = parseAdTransparencyConfig(jsonResponse)

        // Test suite enabled flag
        val testSuitePopupEnabled = jsonResponse.optBoolean("test_suite_popup_enabled", true)

        return FullConfig(sdkConfig, networkConfigurations, exchangeDataMap, reportActiveUserUrl,
                adapterConfigurations, placementsList, adTransparencyConfiguration, testSuitePopupEnabled)
    }

    /**
     * Builds one AdapterConfiguration per network entry and makes sure the marketplace adapter is
     * in the list. An entry that fails is logged and skipped, so one bad network does not stop the
     * others.
     */
    private fun parseAdaptersConfigurations(networks: JSONArray?): List<AdapterConfiguration> {
        // A null array returns an empty list here, before the marketplace adapter below is added.
        if (networks == null) return emptyList()

        val adapterConfigurations = ArrayList<AdapterConfiguration>()
        var hasMarketplaceAdapter = false
        // Initialize internal mediation adapters configuration
        for (i in 0 until networks.length()) {
            try {
                // Unlike the optJSONObject skip in parseFullConfig, a non-object entry throws
                // JSONException here, which is logged below.
                val adapterConfig = networks.getJSONObject(i)
                val adapterConfiguration = AdapterConfiguration(adapterConfig)
                adapterConfigurations.add(adapterConfiguration)

                // Matched by canonical name.
                if (Network.FYBERMARKETPLACE.canonicalName == adapterConfiguration.canonicalName) {
                    hasMarketplaceAdapter = true
                }

            } catch (e: AdapterConfigurationError) {
                Logger.error("AdapterConfiguration - Failed to load configuration for: " + networks.optJSONObject(i), e
                )
            } catch (e: JSONException) {
                Logger.error("AdapterConfiguration - Failed to load configuration for: " + networks.optJSONObject(i), e
                )
            }
        }

        // The marketplace adapter is always included, even when it is not listed
        if (!hasMarketplaceAdapter) {
            try {
                // Built from a ready-made JSON; if that fails, the error is logged and the list is
                // returned without it.
                val marketplaceConfig = AdapterConfiguration.marketplaceAdapterJson
                val marketplaceAdapter = AdapterConfiguration(marketplaceConfig)
                adapterConfigurations.add(marketplaceAdapter)
            } catch (e: AdapterConfigurationError) {
                Logger.error("AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter", e
                )
            } catch (e: JSONException) {
                Logger.error("AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter", e
                )
            }
        }
        return adapterConfigurations
    }

    /**
     * Starts from the default configuration and replaces it only when parsing succeeds; a
     * JSONException keeps the default.
     */
    private fun parseAdTransparencyConfig(jsonResponse: JSONObject): AdTransparencyConfiguration {
        // Ad transparency configuration
        val adTransparencyJson = jsonResponse.optJSONObject("ad_transparency_configuration")
        var adTransparencyConfiguration = AdTransparencyConfiguration.defaultConfiguration
        try {
            adTransparencyConfiguration = AdTransparencyConfiguration(adTransparencyJson)
        } catch (e: JSONException) {
            // If we can't parse it, use the default.
        }

        return adTransparencyConfiguration
    }
}
