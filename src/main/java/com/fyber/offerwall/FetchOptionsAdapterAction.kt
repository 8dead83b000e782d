package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchOptions

/**
 * Calls [FetchableAdapter.load] with [options] on the adapter it is given
 */
internal fun FetchOptionsAdapterAction(options: FetchOptions) = { adapter: FetchableAdapter -> adapter.load(options) }
