package com.fyber.offerwall

public object AdapterStopAction : Function1<Any?, Unit> {
    /**
     * Any argument other than an AmazonInterstitialAdapter, including null, throws
     * ClassCastException.
     */
    public override operator fun invoke(adapter: Any?) {
        (adapter as AmazonInterstitialAdapter).loadAd()
    }
}
