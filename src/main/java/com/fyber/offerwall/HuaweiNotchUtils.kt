package com.fyber.offerwall

import android.content.Context

/** Asks the vendor's notch helper (present only on such devices) whether the screen has a notch. */
object HuaweiNotchUtils {
    @JvmStatic
    fun hasNotch(context: Context): Boolean = try {
        val utils = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
        // hasNotchInScreen is static, so the receiver passed to invoke plays no part in the call.
        utils.getMethod("hasNotchInScreen").invoke(utils) as Boolean
    } catch (t: Throwable) {
        false
    }
}
