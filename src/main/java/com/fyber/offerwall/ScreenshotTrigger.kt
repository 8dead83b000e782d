package com.fyber.offerwall

/** What made the SDK take an ad's screenshot, as events name it. */
internal enum class ScreenshotTrigger(val value: String) {
    /**
     * These strings are what events carry, so renaming one changes the sent events.
     */
    CLICK("click"),
    IMPRESSION("impression")
}
