/*
 * Base for cached ads that keeps the ad unit id, display handle and auto-load flag; the
 * three-argument constructor passes autoLoad as false.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class OguryCachedAd(
    val adUnitId: String,
    contextReference: ContextReference,
    val adDisplay: AdDisplay,
    val autoLoad: Boolean
) : CachedAd {

    constructor(
        adUnitId: String,
        contextReference: ContextReference,
        adDisplay: AdDisplay
    ) : this(adUnitId, contextReference, adDisplay, false)

}
