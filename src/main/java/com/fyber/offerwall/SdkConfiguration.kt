/*
 * Reads the interstitial, rewarded, banner and events sections of this map by key. When a key
 * gives null, it falls back to a new object built with null or no arguments. The Defaults methods
 * return the same objects, typed as ConfigMap.
 */
package com.fyber.offerwall

/**
 * The parsed `sdk_configuration`: SDK-wide settings, with one [AdTypeConfiguration] per ad type.
 */
class SdkConfiguration : ConfigMap() {
    fun interstitialConfiguration(): AdTypeConfiguration = get("interstitial") ?: AdTypeConfiguration(null)

    fun rewardedConfiguration(): AdTypeConfiguration = get("rewarded") ?: AdTypeConfiguration(null)

    /**
     * The banner fallback is a BannerConfiguration, while the other two ad types fall back to a
     * plain AdTypeConfiguration.
     */
    fun bannerConfiguration(): AdTypeConfiguration = get("banner") ?: BannerConfiguration(null)

    fun interstitialDefaults(): ConfigMap = interstitialConfiguration()

    fun rewardedDefaults(): ConfigMap = rewardedConfiguration()

    fun bannerDefaults(): ConfigMap = bannerConfiguration()

    fun eventsConfiguration(): EventsConfiguration = get("events") ?: EventsConfiguration()
}
