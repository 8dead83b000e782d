/*
 * Function object that releases the given AmazonRewardedAdapter; the shared INSTANCE avoids new
 * allocations.
 */
package com.fyber.offerwall

internal class AdapterCleanupLambda : (AmazonRewardedAdapter) -> Unit {

    override fun invoke(adapter: AmazonRewardedAdapter) {
        adapter.release()
    }

    companion object {
        @JvmField
        val INSTANCE = AdapterCleanupLambda()
    }
}
