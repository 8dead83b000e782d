package com.fyber.offerwall

import android.content.Context
import android.content.SharedPreferences

/** The test suite's own preferences: whether the start popup was dismissed for good ("was_displayed"). */
internal class TestSuiteStore(context: Context, appInfo: SdkVersionInfo) {
    val preferences: SharedPreferences = context.getSharedPreferences("fyber_test_suite", Context.MODE_PRIVATE)

    fun dismissPopupForever() {
        // Only ever writes true. apply() saves the flag in the background and does not block the
        // caller.
        preferences.edit().putBoolean("was_displayed", true).apply()
    }
}
