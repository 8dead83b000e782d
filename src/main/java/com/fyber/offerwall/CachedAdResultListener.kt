package com.fyber.offerwall

/** A network's load outcome ([Ad] on a fill, [LoadError] else) and show failure for a cached ad. */
interface CachedAdResultListener<Ad, LoadError> {
    /**
     * All three do nothing by default, so an implementer overrides only the events it needs.
     */
    fun onLoad(ad: Ad) {}
    fun onLoadError(loadError: LoadError) {}
    fun onShowError(displayFailure: AdErrorBase) {}
}
