/*
 * Holds one shared ironSource banner listener whose five callbacks ignore their instance id and
 * error, so it can be set wherever a listener is required without reacting to any banner event.
 */
package com.fyber.offerwall

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

/** ironSource banner listeners by default: [EMPTY] hears nothing. */
internal object DefaultListeners {
    /**
     * The object keeps no state, so one instance can be handed to any number of banners.
     */
    val EMPTY: ISDemandOnlyBannerListener = object : ISDemandOnlyBannerListener {
        override fun onBannerAdLoaded(instance: String) {}
        override fun onBannerAdLoadFailed(instance: String, error: IronSourceError) {}
        override fun onBannerAdShown(instance: String) {}
        override fun onBannerAdClicked(instance: String) {}
        override fun onBannerAdLeftApplication(instance: String) {}
    }
}
