/*
 * Holds offer-wall state for the whole process: a lazily created singleton, atomic slots for the
 * offer-wall and virtual-currency listeners, and a lazily built context reference and listener
 * holder. The holder receives the offerWallListenerRef object itself rather than its current
 * value, so it can read listeners set later.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.atomic.AtomicReference

internal class OfferWallManager {
    val contextRef = lazy(OfferWallManager.ContextReferenceFactory)
    val offerWallListenerRef = AtomicReference<OfferWallListener?>()
    val virtualCurrencyListenerRef = AtomicReference<VirtualCurrencyListener?>()
    val listenerHolder = lazy { OfferWallListenerHolder(offerWallListenerRef) }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads still create only one
         * OfferWallManager.
         */
        val instance = lazy(OfferWallManager.OfferWallManagerFactory)
    }

    internal object OfferWallManagerFactory : Function0<OfferWallManager> {
        override operator fun invoke(): OfferWallManager = OfferWallManager()
    }

    internal object ContextReferenceFactory : Function0<ContextReference> {
        override operator fun invoke(): ContextReference = ContextReference()
    }
}
