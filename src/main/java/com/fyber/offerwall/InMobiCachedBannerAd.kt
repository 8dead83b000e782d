/*
 * Loads an InMobi banner inside a FrameLayout and later hands it out for display. loadPmn loads it
 * from a programmatic ad's markup, and load requests it without markup. Both size the banner at
 * 728x90 dp on tablets or 320x50 dp on phones and attach an InMobiAdListener bound to this object.
 * Both return the instance's single fetchResultFuture, which is handed to that listener and set
 * directly on early failures. show must come after a load because it wraps inMobiBanner and
 * bannerFrame in a display result on adDisplay, and click callbacks go to the same AdDisplay.
 */
package com.fyber.offerwall

import android.widget.FrameLayout
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.inmobi.ads.InMobiBanner

/**
 * InMobi PMN cached banner ad class
 */

@Suppress("VisibleForTests")
internal class InMobiCachedBannerAd(
    private val placementId: Long,
    private val contextReference: ContextReference,
    private val screenUtils: ScreenUtils,
    private val cpraExtra: LinkedHashMap<String, String>,
    val adDisplay: AdDisplay
) : CachedAdResultListener<Any, Any>, AdInteractionListener, CachedAd {

    var inMobiBanner: InMobiBanner? = null
    /**
     * Set before inMobiBanner in both load methods, so show can read it whenever inMobiBanner is
     * non-null.
     */
    lateinit var bannerFrame : FrameLayout
    private lateinit var adListener: InMobiAdListener
    /**
     * One future per instance, and every load call returns this same object.
     */
    private val fetchResultFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()


    fun loadPmn(pmnAd: PMNAd) : SettableFuture<DisplayableFetchResult> {
        Logger.debug("InMobiCachedBannerAd - loadPmn() called. PMN = $pmnAd")

        adListener = InMobiAdListener(this, fetchResultFuture)

        contextReference.applicationContext?.let { context ->
            val markup = pmnAd.markup
            // Null or empty markup fails the fetch with an internal error before any view is
            // created.
            if (!markup.isNullOrEmpty()) {
                bannerFrame = FrameLayout(context)
                // Map addition, so on a duplicate key the cpraExtra value replaces the default.
                val extras = InMobiConstants.defaultExtras + cpraExtra

                // dpToPx rounds to the nearest pixel, so at density 2.0 a phone banner is 640x100
                // px (320*2+0.5 truncated to 640) and a tablet banner is 1456x180 px.
                val frameParams = if (screenUtils.isTablet) {
                    //For Tablets
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(728),
                        screenUtils.dpToPx(90)
                    )
                } else {
                    //For Phones
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(320),
                        screenUtils.dpToPx(50)
                    )
                }
                InMobiBanner(context, placementId).also {
                    bannerFrame.addView(it, frameParams)
                    it.setExtras(extras)
                    // Auto refresh is turned off so the banner does not reload by itself.
                    it.setEnableAutoRefresh(false)
                    it.setListener(adListener)
                    inMobiBanner = it

                    // The markup is passed as UTF-8 bytes, the default charset for Kotlin's
                    // toByteArray.
                    it.load(markup.toByteArray())
                }
            } else {
                Logger.debug("InMobiCachedBannerAd - markup is null.")
                fetchResultFuture.set(
                    DisplayableFetchResult(
                    FetchFailure(RequestFailure.INTERNAL, "PMN markup is null")
                ))
            }
        } ?: kotlin.run {
            // A missing application context fails with a configuration error and builds nothing.
            fetchResultFuture.set(
                DisplayableFetchResult(
                FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context")
            ))
        }
        return fetchResultFuture
    }

    /** Loads a waterfall (not programmatic) banner of the placement, sized as [loadPmn] sizes it. */
    fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("InMobiCachedBannerAd - load() called")
        adListener = InMobiAdListener(this, fetchResultFuture)
        val context = contextReference.applicationContext ?: return fetchResultFuture.apply {
            set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context")))
        }
        bannerFrame = FrameLayout(context)
        // Same sizes as loadPmn, chosen as a width and height pair.
        val (width, height) = if (screenUtils.isTablet) 728 to 90 else 320 to 50
        inMobiBanner = InMobiBanner(context, placementId).also {
            bannerFrame.addView(it, FrameLayout.LayoutParams(screenUtils.dpToPx(width), screenUtils.dpToPx(height)))
            it.setExtras(InMobiConstants.defaultExtras + cpraExtra)
            it.setEnableAutoRefresh(false)
            it.setListener(adListener)
            it.load()
        }
        return fetchResultFuture
    }

    override fun onClick() {
        Logger.debug("InMobiCachedBannerAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun isAvailable(): Boolean = true
    /**
     * Always returns adDisplay; the outcome arrives on its displayEventStream, as a not-ready
     * error when no banner was created.
     */
    override fun show(): AdDisplay {
        Logger.debug("InMobiCachedBannerAd - onShow() called")
        inMobiBanner?.let {
            val bannerDisplay = InMobiBannerDisplay(it, bannerFrame)
            adDisplay.displayEventStream.sendEvent(DisplayResult(bannerDisplay))
        } ?: kotlin.run {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "Error when showing",
                    RequestFailure.INTERNAL
                ))
            )
        }
        return adDisplay
    }
}
