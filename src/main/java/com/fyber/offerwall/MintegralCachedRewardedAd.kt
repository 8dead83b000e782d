/*
 * Each call to load sets one of two handlers, chosen by whether a bid token came, and the listener
 * it builds gets this ad and the fetch future. Availability and show use the plain handler first,
 * then the bid handler. If the bid factory returns null, nothing loads and both handlers stay
 * null, so isAvailable is false and show sends NOT_READY. The display is exposed as adDisplay for
 * rewarded metadata reporting.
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
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler

/**
 * Mintegral's rewarded video of one unit: loaded plainly, or from the winning bid's token through the bid handler,
 * and shown with the handler that loaded it. [muteVideo] is Mintegral's mute value.
 */
class MintegralCachedRewardedAd(
    val context: Context,
    val instanceId: String,
    val muteVideo: Int,
    val metadataProvider: MetadataProvider,
    override val adDisplay: AdDisplay
) : CachedAd, MetadataReportingRewardedAd {
    private var handler: MBRewardVideoHandler? = null
    private var bidHandler: MBBidRewardVideoHandler? = null

    fun load(bidToken: String?, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("MintegralCachedRewardedAd - load() called")
        val listener = MintegralRewardedAdListener(this, fetchResult)
        if (bidToken == null) {
            handler = MintegralRewardVideoFactory(this)().apply {
                setRewardVideoListener(listener)
                load()
            }
        } else {
            // The factory may return null; then no listener is attached and no bid load starts.
            bidHandler = RewardVideoHandlerFactory(this)()?.apply {
                setRewardVideoListener(listener)
                loadFromBid(bidToken)
            }
        }
    }

    /**
     * Readiness of the plain handler if set, otherwise of the bid handler, and false when neither
     * exists.
     */
    override fun isAvailable(): Boolean = handler?.isReady ?: bidHandler?.isBidReady ?: false

    override fun show(): AdDisplay {
        Logger.debug("MintegralCachedRewardedAd - show() called")
        val plain = handler
        val bid = bidHandler
        when {
            plain != null -> plain.show()
            // The plain handler is shown ahead of the bid handler when both exist.
            bid != null -> bid.showFromBid()
            else -> adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }
}
