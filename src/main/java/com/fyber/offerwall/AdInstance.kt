package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/** A network's ad that its adapter loads, or that [load]s itself (banners). */
abstract class AdInstance : CachedAd {
    open fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        // The default fails at once with UNKNOWN, so a fetch through an instance that does not
        // override this never waits.
        fetchResult.set(DisplayableFetchResult(FetchFailure.UNKNOWN))
    }
}
