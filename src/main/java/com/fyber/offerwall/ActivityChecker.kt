package com.fyber.offerwall

import android.content.Context
import android.content.pm.PackageManager

/** What the package manager says about the app. */
object ActivityChecker {
    /** Whether [activity] can still show a window (not finishing nor destroyed). */
    @JvmStatic
    fun isActivityAlive(activity: android.app.Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    /** The app's version name, or null when it cannot be read. */
    @JvmStatic
    fun getAppVersion(context: Context): String? =
        try {
            // Flags 0 ask for no extra package details. The versionName itself may still be null.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Not finding the app's own package gives null rather than an exception.
            null
        }
}
