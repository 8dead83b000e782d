/*
 * Wraps a DisplayResult.Error as a VerveFetchError; only code in the same module can construct
 * one.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult

public class DisplayErrorResult internal constructor(
    public val error: DisplayResult.Error
) : VerveFetchError
