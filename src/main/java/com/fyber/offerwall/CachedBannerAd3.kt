package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

class CachedBannerAd3(
    private val instance: String,
    private val contextReference: ContextReference,
    screenUtils: ScreenUtils,
    private val adDisplay: AdDisplay
) : CachedRewardedAd() {

    private val emptyListeners = DefaultListeners.EMPTY
    /**
     * The layout is built eagerly at construction, using whichever activity is in the foreground
     * at that moment.
     */
    private val bannerLayout: ISDemandOnlyBannerLayout =
        IronSource.createBannerForDemandOnly(
            contextReference.foregroundActivity,
            resolveBannerSize(screenUtils)
        )

    /**
     * Available only once the layout holds a banner view. Each check is logged.
     */
    override val isAvailable: Boolean
        get() = (bannerLayout.bannerView != null).also {
            Logger.debug("IronSourceCachedBannerAd - isAvailable $it")
        }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedBannerAd - show() called")
        // This does not attach the view. It hands the layout, wrapped with the instance id, to
        // display-stream consumers.
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                IronSourceBannerWrapper(
                    bannerLayout,
                    instance
                )
            )
        )
        return adDisplay
    }

    companion object {
        fun resolveBannerSize(screenUtils: ScreenUtils): ISBannerSize {
            return when {
                // Tablets get SMART size and everything else gets the standard BANNER.
                screenUtils.isTablet() -> ISBannerSize.SMART
                else -> ISBannerSize.BANNER
            }
        }
    }
}
