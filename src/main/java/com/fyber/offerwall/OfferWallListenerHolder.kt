/*
 * Carries a shared atomic reference to an offer wall listener, which may hold null.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.offerwall.OfferWallListener
import java.util.concurrent.atomic.AtomicReference

internal class OfferWallListenerHolder(
    val listenerRef: AtomicReference<OfferWallListener?>
)
