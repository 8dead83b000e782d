package com.fyber.offerwall

/** The Google Mobile Ads cached-ad base ([CachedAdEventHandler]) under the name the GAM and InMobi ads use. */
typealias CachedAd<T> = CachedAdEventHandler<T>
