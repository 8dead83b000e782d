/*
 * Joins the Ogury interstitial listener interface to the shared OguryAdCallback base, giving it
 * the fetch future and the cached interstitial ad.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryInterstitialAdListener

internal class OguryInterstitialListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedInterstitialAd: OguryInterstitialNetworkAd
) : OguryAdCallback<OguryInterstitialNetworkAd>(fetchResult, cachedInterstitialAd), OguryInterstitialAdListener
