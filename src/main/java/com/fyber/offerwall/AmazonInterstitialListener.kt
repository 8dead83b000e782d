/*
 * Binds an AmazonInterstitialAdapter to AdapterBase and adds no members of its own.
 */
package com.fyber.offerwall

internal class AmazonInterstitialListener(interstitialAdapter: AmazonInterstitialAdapter) : AdapterBase<AmazonInterstitialAdapter>(interstitialAdapter)
