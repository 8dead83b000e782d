package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import org.json.JSONObject

internal class NetworkConfiguration: ConfigMap() {

    /**
     * Built from an empty JSON object and passed as the fallback argument when each ad type's
     * config is looked up.
     */
    internal val settings = AdConfigFactory.create(JSONObject())

    /**
     * @param sdkConfigurations Used as the default value provider of this map
     * and of the settings of each ad type.
     */
    @Throws(ConfigFallbackException::class)
    fun applyConfigurations(sdkConfigurations: SdkConfiguration) {
        // The map's own provider is set first. Each ad type's settings then get their
        // type-specific defaults from the same factory.
        setDefaultValueProvider(sdkConfigurations)
        get(Constants.AdType.INTERSTITIAL.name, settings)!!.setDefaultValueProvider(
            sdkConfigurations.interstitialDefaults())
        get(Constants.AdType.REWARDED.name, settings)!!.setDefaultValueProvider(
            sdkConfigurations.rewardedDefaults())
        get(Constants.AdType.BANNER.name, settings)!!.setDefaultValueProvider(
            sdkConfigurations.bannerDefaults())
    }

    internal object Factory {
        @JvmStatic
        fun fromJson(json: JSONObject) = NetworkConfiguration().apply {
            val keyInterstitial = Constants.AdType.INTERSTITIAL.name
            // optJSONObject yields null for a missing or non-object key. The ad type key is still
            // put with whatever AdConfigFactory.create returns.
            put(keyInterstitial, AdConfigFactory.create(json.optJSONObject("interstitial")))
            val keyRewarded = Constants.AdType.REWARDED.name
            put(keyRewarded, AdConfigFactory.create(json.optJSONObject("rewarded")))
            val keyBanner = Constants.AdType.BANNER.name
            put(keyBanner, AdConfigFactory.create(json.optJSONObject("banner")))

            // "start_timeout" is sent outside of the types of ads. Thus, we'll save it right at the root of this ConfigMap
            if (json.has("start_timeout")) {
                val startTimeoutKey = "start_timeout"
                // has() is checked first because optLong returns 0 for a missing key, which would
                // otherwise store a zero timeout.
                val startTimeout = json.optLong(startTimeoutKey)
                put(startTimeoutKey, startTimeout)
            }
        }
    }
}
