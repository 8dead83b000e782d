package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** Base of myTarget's cached ads (interstitial, rewarded, banner). */
abstract class MyTargetCachedAd : CachedAd
