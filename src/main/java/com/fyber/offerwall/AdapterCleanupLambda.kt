package com.fyber.offerwall

/**
 * A single shared instance that releases the cached ad passed to it.
 */
internal class AdapterCleanupLambda : (AmazonCachedRewardedAd) -> Unit {

    override fun invoke(adapter: AmazonCachedRewardedAd) {
        adapter.release()
    }

    companion object {
        @JvmField
        val INSTANCE = AdapterCleanupLambda()
    }
}
