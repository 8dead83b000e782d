/*
 * Turns Ogury banner callbacks into fetch outcomes and click events. A load completes the shared
 * future with the banner wrapper. An error completes it with a FetchFailure whose RequestFailure
 * comes from the Ogury error code. A click is sent to the wrapper's click event stream, and
 * display and close callbacks do nothing.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryBannerAdListener

internal class OguryCachedBannerListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val oguryCachedBannerAd: OguryBannerAd
) : OguryBannerAdListener {

    override fun onAdLoaded() {
        fetchResult.set(DisplayableFetchResult(oguryCachedBannerAd))
    }

    override fun onAdError(oguryError: OguryError?) {
        // A null error, or codes 2001, 2008 and 2009, count as no fill. With a null error the
        // message falls back to "No fill".
        if (oguryError == null || oguryError.errorCode == 2001
            || oguryError.errorCode == 2008
            || oguryError.errorCode == 2009
        ) {
            fetchResult.set(
                DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, oguryError?.message ?: "No fill"))
            )
        } else {
            // Other codes are mapped by value: for example, 2003 gives UNAVAILABLE, and 42 falls
            // through to UNKNOWN with "Unknown error" if there is no message.
            val requestFailure = when (oguryError.errorCode) {
                0 -> RequestFailure.NETWORK_ERROR
                2001, 2008, 2009 -> RequestFailure.NO_FILL
                2002, 2005, 2007 -> RequestFailure.INTERNAL
                2003 -> RequestFailure.UNAVAILABLE
                2004, 2006 -> RequestFailure.ADAPTER_NOT_STARTED
                else -> RequestFailure.UNKNOWN
            }
            fetchResult.set(
                DisplayableFetchResult(FetchFailure(requestFailure, oguryError.message ?: "Unknown error"))
            )
        }
    }

    override fun onAdDisplayed() {
        // ignored
    }

    override fun onAdClicked() {
        oguryCachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdClosed() {
        // ignored
    }
}
