package com.fyber.offerwall

import android.os.Build

/** The Android SDK level the SDK needs ([minimumVersion]) against the device's. */
class SdkVersion(val minimumVersion: Int) {
    /**
     * Equal levels count as supported: a minimum of 21 on a level-21 device is true.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= minimumVersion
}
