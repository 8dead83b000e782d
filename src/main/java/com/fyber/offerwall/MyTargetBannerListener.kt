/*
 * Adapts myTarget view callbacks to a cached banner and its pending fetch. A load or no-ad
 * callback updates the cached ad's state and then completes the future. Show and click callbacks
 * are forwarded as an impression and a click.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.MyTargetView

class MyTargetBannerListener(
    val bannerAd: MyTargetCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : MyTargetView.MyTargetViewListener {

    override fun onLoad(banner: MyTargetView) {
        // The cached ad is updated before the future completes, so consumers see it as loaded.
        bannerAd.onLoad()
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onNoAd(reason: String, banner: MyTargetView) {
        bannerAd.onError(reason)
        // Every no-ad callback counts as NO_FILL, with myTarget's reason text kept as the message.
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, reason)))
    }

    override fun onShow(banner: MyTargetView) {
        bannerAd.onImpression()
    }

    override fun onClick(banner: MyTargetView) {
        bannerAd.onClick()
    }
}
