package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** A cached ad of a network's [T] that may react to the user's click. */
abstract class CachedAdBase<T> : CachedAd {
    /**
     * Does nothing by default; subclasses override it to act on a click.
     */
    open fun onClick() {}
}
