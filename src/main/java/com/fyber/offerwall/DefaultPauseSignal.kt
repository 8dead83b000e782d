package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.PauseSignal

/** The app's background signal: paused while none of its activities is started. */
class DefaultPauseSignal : PauseSignal("background")
