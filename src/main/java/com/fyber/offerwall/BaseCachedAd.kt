package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** Base of Meta's cached ads: a loaded ad that shows through its own [show]. */
abstract class BaseCachedAd : CachedAd
