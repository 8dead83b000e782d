/*
 * Wraps a lazily created Ogury opt-in video ad for one unit id. Availability reads its loaded
 * flag, and show starts it and returns the shared AdDisplay.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.ogury.ed.OguryOptinVideoAd

class OguryOptinVideoPlacement(
  adUnitId: String,
  contextReference: ContextReference,
  adDisplay: AdDisplay
) : OguryCachedAd(adUnitId, contextReference, adDisplay, true) {

  val adInstance = lazy {
    OguryOptinVideoAd(contextReference.applicationContext, adUnitId)
  }

  override fun isAvailable() = adInstance.value.isLoaded

  override fun show(): AdDisplay {
    adInstance.value.show()
    return adDisplay
  }
}
