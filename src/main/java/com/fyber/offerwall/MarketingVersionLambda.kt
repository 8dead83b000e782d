/*
 * Function object that returns the adapter's marketingVersionSafely each time it is invoked.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

class MarketingVersionLambda(val adapter: NetworkAdapter) : () -> String {

    override fun invoke(): String {
        return adapter.marketingVersionSafely
    }
}
