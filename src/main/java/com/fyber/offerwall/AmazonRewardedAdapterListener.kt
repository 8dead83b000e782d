package com.fyber.offerwall

import android.view.View

/**
 * Forwards the Amazon video-completed callback to the cached rewarded ad as a completion.
 */
class AmazonRewardedAdapterListener(rewardedAdapter: AmazonCachedRewardedAd) :
    AdapterBase<AmazonCachedRewardedAd>(rewardedAdapter) {

    public fun onVideoCompleted(view: View) {
        adapter.onCompletion()
    }
}
