package com.fyber.offerwall

/**
 * The parsed `sdk_configuration`: SDK-wide settings, with one [AdTypeConfiguration] per ad type.
 */
class CachedAdFactory : ConfigMap() {
    fun interstitialHandler(): AdTypeConfiguration = get("interstitial") ?: AdTypeConfiguration(null)

    fun rewardedHandler(): AdTypeConfiguration = get("rewarded") ?: AdTypeConfiguration(null)

    fun bannerHandler(): AdTypeConfiguration = get("banner") ?: BannerConfiguration(null)

    fun interstitialDefaults(): ConfigMap = interstitialHandler()

    fun rewardedDefaults(): ConfigMap = rewardedHandler()

    fun bannerDefaults(): ConfigMap = bannerHandler()

    fun eventsConfiguration(): EventsConfiguration = get("events") ?: EventsConfiguration()
}
