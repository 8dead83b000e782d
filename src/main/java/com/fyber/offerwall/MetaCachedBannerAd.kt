/*
 * Wraps a loaded Meta AdView as a cached banner that always reports itself available. show() emits
 * a display result wrapping the view on the display event stream and returns the same AdDisplay.
 */
package com.fyber.offerwall

import com.facebook.ads.AdView
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

internal class MetaCachedBannerAd(val adView: AdView, val adDisplay: AdDisplay) :
    BaseCachedAd() {

    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {

        Logger.debug("MetaCachedBannerAd - onShow() called")

        adDisplay.displayEventStream.sendEvent(DisplayResult(MetaDisplayable(adView)))

        return adDisplay
    }
}
