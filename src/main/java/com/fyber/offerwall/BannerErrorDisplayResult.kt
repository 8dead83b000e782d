/*
 * Wraps a display error and marks it as a banner result.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult

class BannerErrorDisplayResult(error: DisplayResult.Error) : DisplayResult(error) {
    override val isBannerResult: Boolean = true
}
