/*
 * Holds an ironSource demand-only banner layout for one instance, created during construction from
 * the foreground activity with a size chosen by screen type. Each load or loadPmn call installs a
 * new IronSourceBannerListener bound to the caller's fetch future and asks the SDK to fill the
 * same layout. Availability means the layout has a banner view. show() does not check
 * availability; it only passes a wrapper of the layout to adDisplay's display stream.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

internal class IronSourceCachedBannerAd(
    private val instance: String,
    private val contextReference: ContextReference,
    screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : LoadableCachedAd() {

    private val emptyListeners = DefaultListeners.EMPTY
    /**
     * Built eagerly in the constructor, so it uses whatever foreground activity exists when the ad
     * object is created.
     */
    private val bannerLayout: ISDemandOnlyBannerLayout =
        IronSource.createBannerForDemandOnly(
            contextReference.foregroundActivity,
            resolveBannerSize(screenUtils)
        )

    /**
     * Logged on every check.
     */
    override fun isAvailable(): Boolean =
        (bannerLayout.bannerView != null).also {
            Logger.debug("IronSourceCachedBannerAd - isAvailable $it")
        }

    /** Loads the instance into the layout; [IronSourceBannerListener] completes [fetchResult]. */
    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedBannerAd - load() called")
        // The listener is replaced before loading, so SDK callbacks complete this call's future
        // and not an earlier one.
        bannerLayout.setBannerDemandOnlyListener(IronSourceBannerListener(this, fetchResult))
        IronSource.loadISDemandOnlyBanner(contextReference.foregroundActivity, bannerLayout, instance)
    }

    /** Loads the instance into the layout with the programmatic markup. */
    override fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedBannerAd - loadPmn() called. PMN = $pmnAd")
        bannerLayout.setBannerDemandOnlyListener(IronSourceBannerListener(this, fetchResult))
        // The markup is passed as it stands, with no null or empty check.
        IronSource.loadISDemandOnlyBannerWithAdm(contextReference.foregroundActivity, bannerLayout, instance, pmnAd.markup)
    }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedBannerAd - show() called")
        // Sent without checking isAvailable; the wrapper carries the layout and the instance.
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
                // Tablets get SMART and every other device gets BANNER.
                screenUtils.isTablet -> ISBannerSize.SMART
                else -> ISBannerSize.BANNER
            }
        }
    }
}
