/*
 * Passes the Amazon video-completion callback to the wrapped rewarded adapter's onCompletion.
 */
package com.fyber.offerwall

import android.view.View
import com.amazon.device.ads.DTBAdVideoListener

internal class AmazonRewardedAdapterListener(rewardedAdapter: AmazonRewardedAdapter) :
    AdapterBase<AmazonRewardedAdapter>(rewardedAdapter), DTBAdVideoListener {

    override fun onVideoCompleted(view: View) {
        adAdapter.onCompletion()
    }
}
