/*
 * Each call to load sets one of two handlers, chosen by whether a bid token came. Availability and
 * show go to whichever handler is set, with the plain one first. The listener built in load gets
 * this ad and the fetch future, so the load result arrives later through it. A show before any
 * load sends NOT_READY and still returns the display.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

/**
 * Mintegral's interstitial of one unit: loaded plainly, or from the winning bid's token through the bid handler, and
 * shown with the handler that loaded it; [events] gets its display, clicks and close. [muteVideo] is Mintegral's mute
 * value.
 */
class MintegralCachedInterstitialAd(
    val context: Context,
    val instanceId: String,
    val muteVideo: Int,
    val metadataProvider: MetadataProvider,
    val events: AdDisplay
) : CachedAd {
    private var handler: MBNewInterstitialHandler? = null
    private var bidHandler: MBBidInterstitialVideoHandler? = null

    fun load(bidToken: String?, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("MintegralCachedInterstitialAd - load() called")
        val listener = MintegralInterstitialListener(this, fetchResult)
        if (bidToken == null) {
            // The plain path's handler comes from InterstitialHandlerProvider and is cast to the
            // plain handler type; any other type throws here.
            handler = (InterstitialHandlerProvider(this)() as MBNewInterstitialHandler).apply {
                setInterstitialVideoListener(listener)
                load()
            }
        } else {
            bidHandler = (InterstitialVideoCreator(this)() as MBBidInterstitialVideoHandler).apply {
                setInterstitialVideoListener(listener)
                loadFromBid(bidToken)
            }
        }
    }

    /**
     * Example: with no load yet both handlers are null, so the result is false.
     */
    override fun isAvailable(): Boolean = handler?.isReady ?: bidHandler?.isBidReady ?: false

    override fun show(): AdDisplay {
        Logger.debug("MintegralCachedInterstitialAd - show() called")
        val plain = handler
        val bid = bidHandler
        when {
            // If both handlers were ever set, the plain one is shown.
            plain != null -> plain.show()
            bid != null -> bid.showFromBid()
            else -> events.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return events
    }
}
