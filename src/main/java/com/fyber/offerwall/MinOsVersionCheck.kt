package com.fyber.offerwall

import android.os.Build

/** Whether the device runs at least Android API level [minSdk]. */
class MinOsVersionCheck(private val minSdk: Int) {
    /**
     * Equality counts as met. For example, minSdk 21 on an API 21 device passes.
     */
    fun isMet(): Boolean = Build.VERSION.SDK_INT >= minSdk
}
