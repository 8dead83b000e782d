package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult

/**
 * An immutable container that holds a [DisplayResult.Error] instance.
 */
internal class DisplayErrorHolder(
    val displayError: DisplayResult.Error,
)
