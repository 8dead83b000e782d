package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.CachedAd

/** A cached ad that shows itself ([show]) once [isAvailable]. */
interface ShowableCachedAd : CachedAd
