package com.fyber.offerwall

import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration

/** The ad-transparency settings of the loaded configuration (the defaults before it loads). */
object AdTransparency {
    /**
     * Volatile: the whole configuration is swapped when it loads. Readers see the defaults until
     * then.
     */
    @Volatile
    @JvmStatic
    var configuration: AdTransparencyConfiguration = AdTransparencyConfiguration.defaultConfiguration

    /**
     * Each read goes through the current configuration, so two reads may come from different
     * configurations.
     */
    val metadata: AdTransparencyConfiguration.MetadataConfiguration
        get() = configuration.metadata

    val screenshots: AdTransparencyConfiguration.ScreenshotsConfiguration
        get() = configuration.screenshots
}
