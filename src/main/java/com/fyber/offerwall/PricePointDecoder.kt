/*
 * Looks up an encoded price point in the owner's bidPrices, returning -1.0 when it is absent.
 */
package com.fyber.offerwall

class PricePointDecoder(private val owner: AmazonAdapter) : (String) -> Double {
    override fun invoke(encodedPricePoint: String) =
        owner.bidPrices.getOrElse(encodedPricePoint) { -1.0 }
}
